package com.bytedance.dora.protocol;

/**
 * 发往外部设备前的帧适配: 设备只收 {@link LinkWrapper#loop} 放行的那些 sid/cid,
 * 其它传输帧返回空数组 (上层记为 FAKE_ACK 并视为已发送); 非 0xa5 帧原样发出.
 */
public final class ProtocolAdapter {

    private ProtocolAdapter() {}

    public static byte[] adapt(byte[] frame) {
        if (frame.length < 4 || frame[0] != (byte) 0xa5) return frame;
        // Same prefix rule as LinkWrapper.loop: 0x20 means a 6-byte prefix, otherwise 4.
        int sid = frame[3] == 0x20 ? 6 : 4;
        // A frame too short to hold both id bytes after the prefix is dropped, not sent unchanged.
        if (frame.length <= sid + 1) return new byte[0];
        return LinkWrapper.passes(frame[sid], frame[sid + 1]) ? frame : new byte[0];
    }
}
