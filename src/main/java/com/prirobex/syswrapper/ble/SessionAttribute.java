/*
 * Mutable set of session settings passed with a DeviceInfo to BTJniBridge.connect. The constructor
 * fills in a default for each field except secMode. Each setter stores its value without any
 * checks. Each nested enum maps its constants to fixed int codes through getValue.
 */
package com.prirobex.syswrapper.ble;

public class SessionAttribute {
    private ProtocolType protocolType;
    private SessionType type;
    private SessionRole role;
    private PairMode pairMode;
    private LinkType linkType;
    private byte sessionId;
    private String uid;
    private String did;
    private ChannelType channelType;
    private SecMode secMode;

    /**
     * secMode is the only field left null here, so getSecMode returns null until setSecMode is
     * called.
     */
    public SessionAttribute() {
        this.protocolType = SessionAttribute.ProtocolType.SESSION_PROTOCOL_NONE;
        this.type = SessionAttribute.SessionType.SESSION_TYPE_DEFAULT;
        this.role = SessionAttribute.SessionRole.SESSION_ROLE_NONE;
        this.pairMode = SessionAttribute.PairMode.NON_PAIR;
        this.linkType = SessionAttribute.LinkType.LINK_TYPE_BLE;
        this.channelType = SessionAttribute.ChannelType.CHANNEL_INVALID;
        this.sessionId = 0x02;
        this.uid = "";
        this.did = "";
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public String getDid() {
        return did;
    }

    public LinkType getLinkType() {
        return linkType;
    }

    public PairMode getPairMode() {
        return pairMode;
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public SessionRole getRole() {
        return role;
    }

    public SecMode getSecMode() {
        return secMode;
    }

    public byte getSessionId() {
        return sessionId;
    }

    public SessionType getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Setters accept null as well, and nothing here checks the values against each other.
     */
    public void setChannelType(ChannelType channelType) {
        this.channelType = channelType;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setLinkType(LinkType linkType) {
        this.linkType = linkType;
    }

    public void setPairMode(PairMode pairMode) {
        this.pairMode = pairMode;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    public void setRole(SessionRole role) {
        this.role = role;
    }

    public void setSecMode(SecMode secMode) {
        this.secMode = secMode;
    }

    public void setSessionId(byte sessionId) {
        this.sessionId = sessionId;
    }

    public void setType(SessionType type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * In every enum of this class the code equals the constant's ordinal, but getValue is the
     * explicit source of that number.
     */
    public enum ChannelType {
        CHANNEL_INVALID(0),
        CHANNEL_GATT(1),
        CHANNEL_SPP(2),
        CHANNEL_TCP(3),
        CHANNEL_UDP(4);

        private final int value;

        ChannelType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SecMode {
        NONE_SEC_MODE(0x00),
        AES_CTR_128(0x01);

        private final int value;

        SecMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum LinkType {
        LINK_TYPE_BLE(0x00),
        LINK_TYPE_BT(0x01),
        LINK_TYPE_WLAN(0x02),
        LINK_TYPE_P2P(0x03);

        private final int value;

        LinkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PairMode {
        NON_PAIR(0),
        PAIR(1);

        private final int value;

        PairMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ProtocolType {
        SESSION_PROTOCOL_NONE(0),
        SESSION_PROTOCOL_V1(1),
        SESSION_PROTOCOL_V2(2);

        private final int value;

        ProtocolType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SessionRole {
        SESSION_ROLE_NONE(0),
        SESSION_ROLE_SERVER(1),
        SESSION_ROLE_CLIENT(2);

        private final int value;

        SessionRole(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    public enum SessionType {
        SESSION_TYPE_DEFAULT(0),
        SESSION_TYPE_AUDIO(1),
        SESSION_TYPE_VIDEO(2),
        SESSION_TYPE_DATA(3);

        private final int value;

        SessionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
