/*
 * Listener for session and message events that BTJniBridge passes to each registered callback.
 */
package com.prirobex.syswrapper.ble;

public interface BTCallback {
    void onSessionConnected(int sid);
    void onSessionDisconnected(int sid);
    void onMessageReceived();
    void onChannelReceivedV1(byte[] data);
    void onChannelReceivedV2();
}
