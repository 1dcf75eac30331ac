/*
 * Static bridge between a native library and Java code. The static block loads the library. The
 * event methods log each event and offer it to an optional Sniffer, then pass it to every
 * registered BTCallback. The doSpp methods send outgoing connect, disconnect and send requests to
 * an installed SppNativeProxy. Native log lines go to Logcat and to an optional LogProxy.
 * Listeners, proxies and the sniffer are all static, so one configuration serves the whole
 * process.
 */
package com.prirobex.syswrapper.ble;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BTJniBridge {

    private static final String TAG = "BTJniBridge";

    static {
        // A load failure is only logged, so the class still initializes; calling any of its native
        // methods afterwards throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("prirobex");
            Log.i(TAG, "libbytelink.so loaded");
        } catch (Throwable t) {
            Log.e(TAG, "loadLibrary prirobex failed: " + t);
        }
    }

    /**
     * Copy-on-write list, so register and unregister may run on any thread; the loops below iterate
     * over a snapshot, so a change during an event takes effect from the next event.
     */
    private static final List<BTCallback> sCallbacks = new CopyOnWriteArrayList<>();
    private static LogProxy logProxy;
    private static SppNativeProxy sppNativeProxy;

    /**
     * The list accepts duplicates, so a callback registered twice receives each event twice;
     * unregister removes one occurrence per call.
     */
    public static void registerCallback(BTCallback cb) {
        sCallbacks.add(cb);
    }

    public static void unregisterCallback(BTCallback cb) {
        sCallbacks.remove(cb);
    }

    public static void setLogProxy(LogProxy proxy) {
        BTJniBridge.logProxy = proxy;
    }

    public static void setNativeProxy(SppNativeProxy proxy) {
        BTJniBridge.sppNativeProxy = proxy;
    }

    public static void onSessionConnected(int sid) {
        Log.i(TAG, "onSessionConnected sid=" + sid);
        sniff(TAG, "onSessionConnected sid=" + sid);
        for (BTCallback cb : sCallbacks) cb.onSessionConnected(sid);
    }

    public static void onSessionDisconnected(int sid) {
        Log.i(TAG, "onSessionDisconnected sid=" + sid);
        sniff(TAG, "onSessionDisconnected sid=" + sid);
        for (BTCallback cb : sCallbacks) cb.onSessionDisconnected(sid);
    }


    public static int doSppConnect(byte[] mac, char[] svcUuid) {
        Log.i(TAG, "doSppConnect uuid=" + new String(svcUuid));
        // The MAC dump is capped at DEVICE_MAC_LEN, so a six-byte address prints as six hex pairs,
        // and a null mac prints as "null".
        sniff(TAG, "doSppConnect mac=" + hex(mac, DeviceInfo.DEVICE_MAC_LEN) + " uuid=" + new String(svcUuid));
        // The field is read once into a local, so the null check and the call use the same proxy
        // even if setNativeProxy runs meanwhile; with no proxy, 1 is returned.
        SppNativeProxy proxy = sppNativeProxy;
        if (proxy != null) return proxy.doSppConnect(mac, svcUuid);
        Log.w(TAG, "doSppConnect: no proxy");
        return 1;
    }

    public static int doSppDisconnect(byte[] mac, char[] svcUuid, int sid) {
        Log.i(TAG, "doSppDisconnect sid=" + sid);
        sniff(TAG, "doSppDisconnect sid=" + sid);
        SppNativeProxy proxy = sppNativeProxy;
        // With no proxy, disconnect returns 0, while connect and send return 1.
        if (proxy != null) return proxy.doSppDisconnect(mac, svcUuid, sid);
        return 0;
    }

    public static int doSppSendV2(
            int sid,
            byte[] data,
            int len) {
        sniff(TAG, "doSppSendV2 sid=" + sid + " len=" + len + " data=" + hex(data, len));
        SppNativeProxy proxy = sppNativeProxy;
        if (proxy != null) return proxy.doSppSendV2(sid, data, len);
        return 1;
    }


    /**
     * Writes to Logcat with the level as a prefix, so level 3 with "x" logs "[3] x"; the LogProxy
     * then gets the level and the line without the prefix.
     */
    public static void log(int level, String line) {
        Log.d("prirobex-native", "[" + level + "] " + line);
        LogProxy lp = logProxy;
        if (lp != null) {
            try {
                // Anything the proxy throws is swallowed, so a failing LogProxy never reaches the
                // caller of log.
                lp.log(level, line);
            } catch (Throwable ignore) {
            }
        }
    }


    private static final int HEX_MAX = 32;

    /**
     * These are implemented by the library loaded above; the Java side only declares their
     * signatures.
     */
    public static native int connect(DeviceInfo deviceInfo, SessionAttribute attr);

    public static native int disconnect(int sessionId);

    public static native void onSppConnected(byte[] mac, char[] svcUuid, int sid);

    public static native int onSppDataReceived(byte[] mac, char[] svcUuid, int sid, byte[] data, int len);

    public static native void onSppDisconnected(byte[] mac, char[] svcUuid, int sid);

    public static native void onSppTxDone(byte[] mac, char[] svcUuid, int sid);

    public static native int sendMessage(int sid, byte[] data, int len, boolean reliable);

    public static native int txV1(int sid, byte[] data, int len, int option, int option1, int option2);

    public static native void txV2(int sid, byte[] data, int len);

    public interface Sniffer { void onLog(String tag, String msg); }
    /**
     * Volatile, so a sniffer set on one thread is seen by event threads; sniff reads it once into
     * a local before the null check.
     */
    private static volatile Sniffer sniffer;
    public static void setSniffer(Sniffer s) { sniffer = s; }
    private static void sniff(String tag, String msg) {
        Sniffer s = sniffer;
        if (s != null) {
            // Sniffer failures are swallowed so they cannot stop the listener loop that follows
            // each sniff call.
            try { s.onLog(tag, msg); } catch (Throwable ignore) {}
        }
    }

    // Hex dump of at most HEX_MAX bytes, with a count of the bytes left out.
    private static String hex(byte[] b, int len) {
        if (b == null) return "null";
        // len is clamped to the array: with len 40 and a 50-byte array, n is 40 and show is 32,
        // giving 32 pairs followed by " …8 more".
        int n = Math.min(len, b.length);
        int show = Math.min(n, HEX_MAX);
        StringBuilder sb = new StringBuilder(show * 3 + 16);
        for (int i = 0; i < show; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
            if (i + 1 < show) sb.append(' ');
        }
        if (n > show) sb.append(" …").append(n - show).append(" more");
        return sb.toString();
    }

    /**
     * The callback gets no arguments.
     */
    public static void onMessageReceived(int option, byte[] data, int len) {
        sniff(TAG, "onMessageReceived a=" + option + " len=" + len + " data=" + hex(data, len));
        for (BTCallback cb : sCallbacks) cb.onMessageReceived();
    }

    public static void onChannelReceivedV1(int option, int option1, int option2, byte[] data, int len) {
        sniff(TAG, "onChannelReceivedV1 a=" + option + " b=" + option1 + " c=" + option2 + " len=" + len + " data=" + hex(data, len));
        // Callbacks receive only the data array; len and the three option values reach the sniffer
        // alone.
        for (BTCallback cb : sCallbacks) cb.onChannelReceivedV1(data);
    }

    public static void onChannelReceivedV2(int option, int option1, int option2, byte[] data, int len) {
        sniff(TAG, "onChannelReceivedV2 a=" + option + " b=" + option1 + " c=" + option2 + " len=" + len + " data=" + hex(data, len));
        for (BTCallback cb : sCallbacks) cb.onChannelReceivedV2();
    }

}
