/*
 * Supplies the connect, disconnect and send actions that BTJniBridge's doSpp methods pass their
 * requests to.
 */
package com.prirobex.syswrapper.ble;

public interface SppNativeProxy {
    int doSppConnect(byte[] mac, char[] svcUuid);
    int doSppDisconnect(byte[] mac, char[] svcUuid, int sid);
    int doSppSendV2(int sid, byte[] data, int len);
}
