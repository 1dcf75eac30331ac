/*
 * Static callback methods turn each event into a call on one shared, volatile Sniffer listener.
 * Outbound packets go to Sniffer.onTx and key data goes to Sniffer.onKey. The remaining event
 * methods go through sniff, which calls onAny with the callback's own name and, for some methods,
 * its arguments in declaration order. Many methods pass only the name, so a listener cannot read
 * their parameters. Each callback reads the listener once into a local, so a concurrent setSniffer
 * affects only later callbacks, and log writes to logcat without ever reaching the listener.
 */
package com.bytedance.dora.protocol;

import android.util.Log;

import com.bytedance.dora.protocol.jni_entity.DoraGImageTrack;

/**
 * C++ native -> Java 回调落地点.
 *
 * <p>Native 调用本类的 <b>public static</b> 方法, 本类内只负责:
 * <ol>
 *   <li>暴露所有公共回调方法的签名;</li>
 *   <li>提供一个全局 {@link Sniffer} 入口, 把回调透传给上层实现,
 *       而不必反向依赖上层类.</li>
 * </ol>
 */
public class JniCallback {

    private static final String TAG = "JniCallback";

    /** 上层注入的监听. 为 null 时回调被丢弃 (onTx 会打印告警). */
    private static volatile Sniffer sniffer;

    /**
     * Takes effect for callbacks that read the field afterwards; a callback that already copied
     * the old listener finishes on it. Passing null detaches the listener.
     */
    public static void setSniffer(Sniffer s) {
        sniffer = s;
    }

    /**
     * Central dispatch for callbacks without a dedicated Sniffer method; m is the calling
     * callback's name as a literal, e.g. "onAudioCfg".
     */
    private static void sniff(String m, Object... a) {
        // Copying the volatile field once means the null check and the call see the same listener
        // even if setSniffer runs in between.
        Sniffer s = sniffer;
        // When a caller passes no arguments, a is an empty array rather than null, so onAny sees a
        // length of 0.
        if (s != null) s.onAny(m, a);
    }

    // ======================================================================
    //  核心协议 -> 上层
    // ======================================================================

    public static void onTxAck(byte[] cmd, int type) {
        // args becomes {cmd, Integer(type)}, with the byte array passed by reference.
        sniff("onTxAck", cmd, type);
    }

    /** Native 有待发送的数据帧, 交给上层 sniffer 发送 */
    public static void onTx(byte[] pkt) {
        Sniffer s = sniffer;
        if (s != null) {
            s.onTx(pkt);
        } else {
            // Without a listener the frame is lost and only its length is logged; a null pkt logs
            // len=0.
            Log.w(TAG, "onTx dropped (no sniffer) len=" + (pkt == null ? 0 : pkt.length));
        }
    }

    public static void onDBDataUplink(int type, int param, byte[] data, byte[] payload) {
        sniff("onDBDataUplink", type, param, data, payload);
    }

    // ======================================================================
    //  相机 / 上行图片
    // ======================================================================

    public static void onCameraCompleteImageUplink(int p0, byte[] p1, int p2, int p3, int p4, int p5,
                                                   int p6, int p7, int p8, int p9, long p10) {
        // Only the name is forwarded; none of the eleven arguments, including the byte array and
        // the long, reach the listener.
        sniff("onCameraCompleteImageUplink");
    }

    public static void onCameraImageFrameUplink(int p0, int p1, int p2, int p3, int p4, int p5,
                                                int p6, int p7) {
        sniff("onCameraImageFrameUplink");
    }

    public static void onCameraCmdUplink(int p0, int p1, int p2, int p3, int p4, int p5,
                                         int p6, int p7) {
        sniff("onCameraCmdUplink");
    }

    public static void onCameraTakeImageStartCmdUplink(int p0, int p1, int p2, int p3, int p4, int p5,
                                                       int p6, int p7, int p8, int p9, int p10, int p11) {
        sniff("onCameraTakeImageStartCmdUplink");
    }

    public static void onCameraImageTransmitStartCmdUplink(int p0, int p1, int p2, int p3, int p4, int p5,
                                                           int p6, int p7, String p8, int p9, int p10, int p11,
                                                           int p12, int p13, int p14, long p15, String p16, int p17) {
        sniff("onCameraImageTransmitStartCmdUplink");
    }

    public static void onCameraImageTransmitEndCmdUplink(int p0, int p1, int p2, int p3, int p4, int p5,
                                                         int p6, int p7, int p8, int p9, int p10, int p11,
                                                         int p12, int p13, int p14, int p15, int p16, int p17,
                                                         int p18, String p19, int p20, DoraGImageTrack p21) {
        // Neither the DoraGImageTrack argument nor the other 21 values are forwarded, only the
        // name.
        sniff("onCameraImageTransmitEndCmdUplink");
    }

    // ======================================================================
    //  DB / DM / DMS 命令 
    // ======================================================================

    public static void onDBCmdUpLink(int type, int cmd, int param, int length, int data, String ext) {
        // All six values are forwarded, with the ints boxed to Integer and ext passed as the
        // String itself.
        sniff("onDBCmdUpLink", type, cmd, param, length, data, ext);
    }

    public static void onDBProtocolInfo(byte[] p0, byte[] p1, int p2, int p3, int p4, int p5,
                                        int p6, int p7, int p8, int p9) {
        sniff("onDBProtocolInfo");
    }

    public static void onDMDevState(byte[] p0, byte[] p1, byte[] p2, byte[] p3, int p4, int p5,
                                    int p6, int p7, byte[] p8, int p9, long[] p10, int p11) {
        // No argument is forwarded here, including the arrays and the long[]. onDMDevStateAsync
        // below has the same signature and does the same, so a listener tells the two apart only
        // by name.
        sniff("onDMDevState");
    }

    public static void onDMDevStateAsync(byte[] p0, byte[] p1, byte[] p2, byte[] p3, int p4, int p5,
                                         int p6, int p7, byte[] p8, int p9, long[] p10, int p11) {
        sniff("onDMDevStateAsync");
    }

    public static void onDMDevLowPowerState(byte state) {
        // An explicit Object[] passed to a varargs parameter becomes the args array itself, so
        // this is the same as sniff(m, state) and args holds one Byte.
        sniff("onDMDevLowPowerState", new Object[]{Byte.valueOf(state)});
    }

    public static void onDMSSystemInfoToLLM(byte[] p0, int[] p1) {
        sniff("onDMSSystemInfoToLLM");
    }

    public static void onDMSEnvObserState(int p0, byte[] p1) {
        sniff("onDMSEnvObserState");
    }

    public static void onDMSensorState(byte state) {
        sniff("onDMSensorState", new Object[]{Byte.valueOf(state)});
    }

    public static void onDMSKeyMode(int mode, byte[] data) {
        sniff("onDMSKeyMode", new Object[]{Integer.valueOf(mode), data});
    }

    public static void onDevCfg(int type, int value) {
        sniff("onDevCfg", new Object[]{Integer.valueOf(type), Integer.valueOf(value)});
    }

    public static void onDMSInfo(int p0, byte[] p1, byte[] p2, byte[] p3, byte[] p4, byte[] p5,
                                 byte[] p6, byte[] p7, byte[] p8, byte[] p9, byte p10, byte[] p11,
                                 int p12, int p13, byte[] p14, byte p15, byte[] p16) {
        sniff("onDMSInfo");
    }

    public static void onDMSHeadphoneModeState(int mode, byte state) {
        sniff("onDMSHeadphoneModeState", new Object[]{Integer.valueOf(mode), Byte.valueOf(state)});
    }

    public static void onDBDataDownLinkRequest(int type, int size) {
        // Autoboxing here yields the same two Integer elements as the explicit valueOf calls used
        // elsewhere.
        sniff("onDBDataDownLinkRequest", new Object[]{type, size});
    }

    public static void onTakeImageHotWordIDReceived(int hotWordId) {
        sniff("onTakeImageHotWordIDReceived", new Object[]{Integer.valueOf(hotWordId)});
    }

    public static void onDBCmdVad(int type, int state, int value) {
        sniff("onDBCmdVad", new Object[]{Integer.valueOf(type), Integer.valueOf(state), Integer.valueOf(value)});
    }

    public static void onDBCmdWakeUp(int type, String keyword, int index, float f1, float f2, float f3,
                                     int i1, int i2, float f4, float f5) {
        // The ten values arrive in declaration order: args[1] is the keyword String, and args[3],
        // args[4] and args[5] are Floats.
        sniff("onDBCmdWakeUp", new Object[]{Integer.valueOf(type), keyword, Integer.valueOf(index),
                Float.valueOf(f1), Float.valueOf(f2), Float.valueOf(f3),
                Integer.valueOf(i1), Integer.valueOf(i2), Float.valueOf(f4), Float.valueOf(f5)});
    }

    public static void onDebugSpeed(byte[] buff) {
        // A byte[] is not an Object[], so it is wrapped: args has length 1 and args[0] is the
        // buffer.
        sniff("onDebugSpeed", buff);
    }

    // ======================================================================
    //  Log / 调试信息
    // ======================================================================

    public static void onGetLogInfo(int p0, byte p1, int[] p2, byte p3) {
        sniff("onGetLogInfo");
    }

    public static void onGetLogData(int p0, byte p1, byte p2, long p3, int p4, byte[] p5, byte p6, byte p7) {
        sniff("onGetLogData");
    }

    public static void onGetGLogInfo(int p0, byte p1, int p2, byte p3) {
        sniff("onGetGLogInfo");
    }

    public static void onGetGLogData(int p0, byte p1, long p2, int p3, byte[] p4) {
        sniff("onGetGLogData");
    }

    public static void onGetOnlineTeaData(byte p0, int p1, int p2, long p3, byte[] p4) {
        sniff("onGetOnlineTeaData");
    }

    public static void onDmsUICfg(int p0, int p1, byte[] p2) {
        sniff("onDmsUICfg");
    }

    public static void onBudsQueryFailsCount(int count) {
        sniff("onBudsQueryFailsCount", new Object[]{count});
    }

    public static void onBtCfg(int p0, byte[] p1, int p2) {
        sniff("onBtCfg");
    }

    public static void onOTACheck(byte[] data) {
        sniff("onOTACheck", data);
    }

    public static void onKeyEvent(byte[] data) {
        // The hex dump is logged at info level before the listener check, so key data reaches
        // logcat even with no listener set; for the bytes 0x01 0x02 0xff the line ends "len=3 01
        // 02 ff".
        Log.i(TAG, "onKeyEvent len=" + (data == null ? 0 : data.length) + " " + toHex(data));
        Sniffer s = sniffer;
        // onKey receives the same array that was logged, which may be null.
        if (s != null) s.onKey(data);
    }

    public static void onDMSAbility(int p0, int p1, int p2, int p3, int p4, byte[] p5, byte[] p6, int p7) {
        sniff("onDMSAbility");
    }

    public static void onPlayEvent(int type, int state, int value) {
        sniff("onPlayEvent", new Object[]{type, state, value});
    }

    public static void onVideoEvent(int event) {
        sniff("onVideoEvent", new Object[]{Integer.valueOf(event)});
    }

    public static void onAudioCfg(int type, int value) {
        sniff("onAudioCfg", type, value);
    }

    public static void onWlanState(int p0, String p1, String p2, int p3, int p4, int p5,
                                   String p6, String p7, long p8, long p9, long p10, String p11) {
        sniff("onWlanState");
    }

    public static void onPPState(int type, int state) {
        sniff("onPPState", new Object[]{Integer.valueOf(type), Integer.valueOf(state)});
    }

    public static void onNotifyDebugData(byte[] buff) {
        // Unlike onDebugSpeed, the buffer is not passed on; only the name reaches onAny.
        sniff("onNotifyDebugData");
    }

    public static void onOTAAndroidInfo(String p0, String p1, String p2, int p3) {
        sniff("onOTAAndroidInfo");
    }

    public static void onOTAStage(int p0, int p1, int p2) {
        sniff("onOTAStage");
    }

    public static void onDataTransFrameState(int p0, long p1, int p2, int p3, int p4, int p5,
                                             byte[] p6, long p7, byte[] p8, boolean p9) {
        sniff("onDataTransFrameState");
    }

    public static void onAlbumState(int p0, int p1, int p2, int p3) {
        sniff("onAlbumState");
    }

    public static void onAlbumSilentTrans(int state) {
        sniff("onAlbumSilentTrans", new Object[]{Integer.valueOf(state)});
    }

    public static void onDBRtosPlayerCfg(int p0, int p1, int p2, int p3, int p4, int p5, byte[] p6) {
        sniff("onDBRtosPlayerCfg");
    }

    public static void onDBRtosPlayerDataRequest(int p0, int p1, int p2, int p3) {
        sniff("onDBRtosPlayerDataRequest");
    }

    public static void onDBTtsPlayerResult(int result, long id) {
        sniff("onDBTtsPlayerResult", result, id);
    }

    public static void onDBTtsPlayerPlayEnd(int id) {
        sniff("onDBTtsPlayerPlayEnd", new Object[]{Integer.valueOf(id)});
    }

    public static void onDBTtsPlayRequest(byte[] p0) {
        sniff("onDBTtsPlayRequest");
    }

    public static void onImageOcrStateUpdate(byte p0, int p1, byte p2) {
        sniff("onImageOcrStateUpdate");
    }

    public static void onAlbumThumbnailData(int p0, long p1, int p2, byte[] p3, int p4,
                                            long p5, long p6, int p7, int p8, int p9, int p10) {
        sniff("onAlbumThumbnailData");
    }

    public static void onRtosQueryTrackInfo(long p0, int p1, int p2) {
        sniff("onRtosQueryTrackInfo");
    }

    public static void onDebugUIConfig(int type, int value) {
        sniff("onDebugUIConfig", type, value);
    }

    public static void onDMSDevCtl(int type, int value) {
        sniff("onDMSDevCtl", type, value);
    }

    public static void onDMSPowerCycleInfo(byte[] p0, long p1, int p2) {
        sniff("onDMSPowerCycleInfo");
    }

    public static void onOtaWifiSilenceSwitch(int p0, int p1) {
        sniff("onOtaWifiSilenceSwitch");
    }

    public static void onDMSSecurityAuthToken(int p0, byte[] p1) {
        sniff("onDMSSecurityAuthToken");
    }

    public static void log(int level, String msg) {
        // Native log text goes only to logcat at debug level, with level shown as a raw number;
        // the listener never sees it.
        Log.d(TAG, "native[" + level + "]: " + msg);
    }

    public static void onAbilityRequest() {
        sniff("onAbilityRequest");
    }

    public static void onConversationGesture(int type, int state, int value) {
        sniff("onConversationGesture", type, state, value);
    }

    public static void onConversationModeInfo(int mode, int state, int value1, int value2, int value3, int value4) {
        // The six ints are boxed into args in parameter order.
        sniff("onConversationModeInfo", mode, state, value1, value2, value3, value4);
    }

    // ======================================================================

    private static String toHex(byte[] b) {
        // A null array yields the text null, which is what onKeyEvent logs for missing data.
        if (b == null) return "null";
        StringBuilder sb = new StringBuilder();
        // %02x prints each byte as two lowercase hex digits, showing a negative byte as its
        // unsigned value, so (byte) -1 prints ff; a space follows each byte.
        for (byte x : b) sb.append(String.format("%02x ", x));
        // trim drops the final trailing space; an empty array gives an empty string.
        return sb.toString().trim();
    }

    /**
     * 全量回调的抽象监听器. 上层可以实现它来获得所有
     * C++ -> Java 事件的统一通知.
     */
    public interface Sniffer {
        /**
         * Receives the packet from JniCallback.onTx unchanged; this class does nothing else with
         * it, so the frame goes nowhere unless the listener sends it.
         */
        void onTx(byte[] pkt);
        void onKey(byte[] data);
        /**
         * method is the callback's name; args may be empty, and its element types follow the
         * callback's parameters after boxing.
         */
        void onAny(String method, Object... args);
    }
}
