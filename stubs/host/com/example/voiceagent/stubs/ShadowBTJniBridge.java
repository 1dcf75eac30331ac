// Stand-in for libprirobex.so: Robolectric shadow of BTJniBridge's native methods that the app
// calls. connect() asks the Java side for the SPP link (doSppConnect) and returns the session id
// of the attribute, 0 on failure; onSppConnected reports the session; received frames go back up
// through onChannelReceivedV1; sendMessage hands frames to doSppSendV2.
package com.example.voiceagent.stubs;

import com.prirobex.syswrapper.ble.BTJniBridge;
import com.prirobex.syswrapper.ble.DeviceInfo;
import com.prirobex.syswrapper.ble.SessionAttribute;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BTJniBridge.class)
public class ShadowBTJniBridge {
    private static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private static volatile int sessionId;
    private static volatile byte[] mac = new byte[6];

    @Implementation
    protected static int connect(DeviceInfo deviceInfo, SessionAttribute attr) {
        mac = deviceInfo.getBtMac();
        if (BTJniBridge.doSppConnect(mac, SPP_UUID.toCharArray()) != 0) return 0;
        sessionId = attr.getSessionId() & 0xff;
        return sessionId;
    }

    @Implementation
    protected static int disconnect(int sid) {
        sessionId = 0;
        return BTJniBridge.doSppDisconnect(mac, SPP_UUID.toCharArray(), sid);
    }

    @Implementation
    protected static void onSppConnected(byte[] mac, char[] svcUuid, int connId) {
        BTJniBridge.onSessionConnected(sessionId);
    }

    @Implementation
    protected static int onSppDataReceived(byte[] mac, char[] svcUuid, int connId, byte[] data, int len) {
        BTJniBridge.onChannelReceivedV1(len, sessionId, connId, data, len);
        return 0;
    }

    @Implementation
    protected static int sendMessage(int sid, byte[] data, int len, boolean reliable) {
        return BTJniBridge.doSppSendV2(sid, data, len);
    }
}
