// Stand-in part: the transport frame shared by the native stand-ins (ShadowLinkWrapper,
// ShadowBTJniBridge) and the earbuds stand-in (FakeEarbuds), as DESIGN.md's "Wire format" gives it:
// A5 lenHi lenLo | 20 srcHi srcLo sid cid payload... | crcHi crcLo, CRC16/MODBUS over the body.
package com.example.voiceagent.stubs;

public final class DoraWire {
    private DoraWire() {}

    /** Offsets inside a whole frame. */
    public static final int SID = 6;
    public static final int CID = 7;
    public static final int PAYLOAD = 8;

    public static byte[] frame(int src, int sid, int cid, byte[] payload) {
        int len = 5 + payload.length;
        byte[] f = new byte[3 + len + 2];
        f[0] = (byte) 0xa5;
        f[1] = (byte) (len >> 8);
        f[2] = (byte) len;
        f[3] = 0x20;
        f[4] = (byte) (src >> 8);
        f[5] = (byte) src;
        f[SID] = (byte) sid;
        f[CID] = (byte) cid;
        System.arraycopy(payload, 0, f, PAYLOAD, payload.length);
        int crc = crc16(f, 3, len);
        f[3 + len] = (byte) (crc >> 8);
        f[4 + len] = (byte) crc;
        return f;
    }

    /** The payload of a whole frame (between cid and the CRC). */
    public static byte[] payload(byte[] frame, int length) {
        int n = Math.max(0, length - PAYLOAD - 2);
        byte[] p = new byte[n];
        System.arraycopy(frame, PAYLOAD, p, 0, n);
        return p;
    }

    public static boolean isFrame(byte[] data, int length) {
        return length >= PAYLOAD + 2 && data[0] == (byte) 0xa5 && data[3] == 0x20
                && ((data[1] & 0xff) << 8 | (data[2] & 0xff)) == length - 5;
    }

    public static int crc16(byte[] b, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc & 0xFFFF;
    }
}
