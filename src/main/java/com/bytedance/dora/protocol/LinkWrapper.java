/*
 * Loads the native library, wraps the native link and unlink calls so that link runs once until
 * the next unlink, and runs a blocking receive loop. HAS_LINKED is the state shared by safeLinked
 * and safeUnlinked. The loop reads from an InputStream either in raw chunks of up to 2048 bytes or
 * as 0xa5-framed packets. In framed mode it drops frames whose id pair fails passes, hands audio
 * payloads to an optional AudioFrameTap and passes accepted frames to
 * BTJniBridge.onSppDataReceived. The loop ends only by throwing, for example at end of stream.
 */
package com.bytedance.dora.protocol;

import android.util.Log;

import com.prirobex.syswrapper.ble.BTJniBridge;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Java -> C++ native 桥接.
 * init / tx / linked / unlinked 由上层调用.
 */
public class LinkWrapper {

    private static final String TAG = "LinkWrapper";

    /** 加载 libdora.so */
    static {
        try {
            System.loadLibrary("dora");
            Log.i(TAG, "libdora.so loaded");
        } catch (Throwable t) {
            // The failure is only logged, so the class still initialises; a later call to any
            // native method then fails with UnsatisfiedLinkError.
            Log.e(TAG, "loadLibrary dora failed: " + t);
        }
    }

    /**
     * Has no body, but calling it runs the static block above if the class is not yet initialised.
     * It is a separate overload from the native init(int).
     */
    public static void init() {
    }

    /** 记录是否已调用 native linked, 避免重复触发 */
    public static final AtomicBoolean HAS_LINKED = new AtomicBoolean(false);

    public static void safeUnlinked(int btype) {
        // The flag is cleared before the native call, so a following safeLinked calls native
        // linked again; native unlinked runs even if nothing was linked.
        HAS_LINKED.set(false);
        unlinked(btype);
        Log.d(TAG, "safeUnlinked: type=" + btype);
    }

    public static void safeLinked(int btype, String sn, String appKey, int protocolType) {
        // getAndSet makes the check and the set one atomic step, so of several concurrent callers
        // only one reaches native linked.
        if (!HAS_LINKED.getAndSet(true)) {
            Log.d(TAG, "safeLinked type=" + btype + " sn=" + sn
                    + " appKey=" + appKey + " protocol=" + protocolType);
            // A null sn or appKey is replaced with an empty string before crossing into native
            // code.
            linked(btype, sn != null ? sn : "", appKey != null ? appKey : "",
                    protocolType);
        }
    }

    public static native void init(int protocolVal);
    private static native void linked(int type, String sn, String appKey, int protocolType);
    private static native void unlinked(int type);
    public static native void tx(int btype, int cmd, byte[] data, int len);
    public static native void rx(byte[] data);
    public static native int  getProtocolMtu();
    public static native void setProtocolMtu(int mtu);
    public static native byte[] wlanConfigCommand(byte command, byte[] data1, byte[] data2,
                                                  byte arg1, byte arg2);

    // ---------- rx 接收循环 ----------

    public interface AudioFrameTap {
        void onAudioFrame(byte[] whole, int payloadOffset, int payloadLength);
    }

    private static volatile AudioFrameTap audioTap;

    public static void setAudioTap(AudioFrameTap tap) {
        audioTap = tap;
    }

    private static final int CRC_LENGTH = 2;

    /**
     * Accepted pairs are: s 0 with c 1 or 2; s 1 with c 2, 3, 4 or 6; s 2 with c 1, 2, 4 or 5; and
     * s 0x2b with any c. For example, s 1 with c 5 is rejected.
     */
    static boolean passes(byte s, byte c) {
        boolean pass = false;
        if (s == 0 && (c == 1 || c == 2)) pass = true;
        else if (s == 1 && (c == 2 || c == 3 || c == 4 || c == 6)) pass = true;
        else if (s == 2 && (c == 1 || c == 2 || c == 4 || c == 5)) pass = true;
        else if (s == 0x2b) pass = true;
        return pass;
    }

    public static void loop(InputStream is,
                            byte[] address, char[] uuid,
                            int connectionId, boolean rawMode) throws Throwable {
        DataInputStream dis = new DataInputStream(is);
        while (true) {
            byte[] whole;
            if (rawMode) {
                // A fresh buffer is used for each read, and BTJniBridge gets it with len, so only
                // the first len bytes are valid.
                byte[] b = new byte[2048];
                int len = dis.read(b, 0, 2048);
                if (len == -1) throw new IOException("EOF");
                if (len == 0) continue;
                Log.d(TAG, "rx[" + len + "]");
                // Raw mode forwards the bytes without framing, filtering or the audio tap.
                BTJniBridge.onSppDataReceived(address, uuid, connectionId, b, len);
                continue;
            }
            // 帧格式: 0xa5, 2 字节长度 (大端), payload, 2 字节 CRC
            int magic = dis.readUnsignedByte();
            // A stray byte is skipped alone, so the search for 0xa5 resumes at the next byte.
            if (magic != 0xa5) {
                Log.d(TAG, "skip bad magic=" + magic);
                continue;
            }
            // Read big-endian, giving a value from 0 to 65535.
            int payLen = dis.readUnsignedShort();
            // The 3 header bytes plus the payload plus 2 CRC bytes, e.g. payLen 10 gives 15.
            whole = new byte[ 3 + payLen + CRC_LENGTH ];
            // Only the 3 header bytes have been consumed at this point, so the CRC of a rejected
            // empty frame stays in the stream, where the magic check above skips it.
            if (payLen <= 0) {
                Log.d(TAG, "skip bad magic=" + magic + " len=" + payLen);
                continue;
            }
            whole[0] = (byte) magic;
            whole[1] = (byte) ((payLen >> 8) & 0xff);
            whole[2] = (byte) (payLen & 0xff);
            // The payload and CRC may arrive over several reads; readFully waits for all of them.
            dis.readFully(whole, 3, payLen + CRC_LENGTH);
            // When the first payload byte is 0x20, the ids sit at offsets 6 and 7; otherwise they
            // sit at 4 and 5.
            int sid = whole[3] == 0x20 ? 6 : 4;
            int cid = sid + 1;
            // payLen is at least 1 here, so whole has at least 6 bytes and this check only rejects
            // frames on the 0x20 path; e.g. payLen 2 gives 7 bytes with cid 7.
            if (whole.length <= cid) {
                Log.d(TAG, "skip too-short frame len=" + whole.length);
                continue;
            }
            byte s = whole[sid];
            byte c = whole[cid];
            if (!passes(s, c)) {
                Log.d(TAG, "skip unsupported sid=" + s + " cid=" + c);
                continue;
            }
            Log.d(TAG, "external ok sid=" + s + " cid=" + c + " len=" + whole.length);
            // sid=2 / cid=2 的音频帧交给 audioTap
            if (s == 2 && c == 2) {
                AudioFrameTap t = audioTap;
                if (t != null) {
                    int off = cid + 1;
                    // The payload runs from after cid to before the CRC; a 0x20 frame with payLen
                    // 20 has 25 bytes, off 8 and plen 15.
                    int plen = whole.length - off - CRC_LENGTH;
                    if (plen > 0) {
                        // The tap gets the frame array itself plus an offset, and its exceptions
                        // are logged so the loop keeps reading.
                        try { t.onAudioFrame(whole, off, plen); }
                        catch (Throwable tt) { Log.w(TAG, "audioTap err: " + tt); }
                    }
                }
            }
            // Audio frames are forwarded here too; the whole frame, header and CRC included, goes
            // on with no CRC check in this method.
            BTJniBridge.onSppDataReceived(address, uuid, connectionId, whole, whole.length);
        }
    }
}
