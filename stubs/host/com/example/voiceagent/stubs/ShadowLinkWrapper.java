// Stand-in for libdora.so: Robolectric shadow of LinkWrapper's native methods that the app calls.
// tx() builds a transport frame (DoraWire) and hands it to JniCallback.onTx; rx() decodes key
// (sid 2 cid 4) and wake (sid 2 cid 1) frames into JniCallback.onDBCmdUpLink / onDBCmdWakeUp.
package com.example.voiceagent.stubs;

import com.bytedance.dora.protocol.JniCallback;
import com.bytedance.dora.protocol.LinkWrapper;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LinkWrapper.class)
public class ShadowLinkWrapper {
    /** Source address of frames that the phone sends. */
    private static final int PHONE = 0;

    @Implementation
    protected static void init(int protocolVal) {}

    @Implementation
    protected static void linked(int type, String sn, String appKey, int protocolType) {}

    @Implementation
    protected static void unlinked(int type) {}

    @Implementation
    protected static void tx(int sid, int cid, byte[] data, int nid) {
        JniCallback.onTx(DoraWire.frame(PHONE, sid, cid, data));
    }

    @Implementation
    protected static void rx(byte[] data) {
        if (!DoraWire.isFrame(data, data.length)) return;
        byte[] p = DoraWire.payload(data, data.length);
        int sid = data[DoraWire.SID];
        int cid = data[DoraWire.CID];
        if (sid == 2 && cid == 4 && p.length >= 5) {
            JniCallback.onDBCmdUpLink(p[0], p[1], p[2], p[3], p[4], "");
        } else if (sid == 2 && cid == 1 && p.length >= 4) {
            String keyword = new String(p, 4, p.length - 4, StandardCharsets.UTF_8);
            JniCallback.onDBCmdWakeUp(p[0], keyword, p[1], (p[2] & 0xff) / 100f, (p[3] & 0xff) / 100f,
                    0f, 0, 0, 0f, 0f);
        }
    }
}
