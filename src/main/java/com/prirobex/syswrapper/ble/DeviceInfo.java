/*
 * Mutable record of one device's attributes: ids, a Bluetooth MAC and a Wi-Fi MAC of six bytes
 * each, a name of up to fifteen characters, battery and radio bytes, a packed link byte, and up to
 * ten service entries. Array getters and the MAC setters copy arrays, so callers cannot change the
 * stored MAC bytes. addService appends at serviceNum and setServiceList replaces the list and
 * count, so the two must be used with that shared count in mind. LinkInfo and ServiceInfo are
 * small nested holders. BTJniBridge.connect takes an instance of this class, and BTJniBridge uses
 * DEVICE_MAC_LEN to size MAC dumps.
 */
package com.prirobex.syswrapper.ble;

import java.util.Arrays;

public class DeviceInfo {
    /**
     * Each constant carries a fixed int code from 0 to 3, returned by getValue.
     */
    public enum DeviceDomain {
        DOMAIN_LOCAL(0),
        DOMAIN_REMOTE_CORE(1),
        DOMAIN_REMOTE_DEVICE(2),
        DOMAIN_REMOTE_CLOUD(3);

        private final int value;

        DeviceDomain(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Bounds both the length of serviceList and the largest allowed serviceNum.
     */
    public static final int MAX_SERVICES = 10;
    /**
     * Checked against String.length(), which counts UTF-16 chars, not encoded bytes.
     */
    public static final int DEVICE_NAME_MAX_LEN = 15;
    public static final int DEVICE_MAC_LEN = 6;

    private long deviceId;

    /**
     * Starts as six zero bytes; setBtMac replaces it with a copy of the argument.
     */
    private byte[] btMac = new byte[DEVICE_MAC_LEN];

    private byte[] wifiMac = new byte[DEVICE_MAC_LEN];

    private long deviceIp;

    private String deviceName;

    private int vendorId;

    private int productId;

    private byte linkAbility;

    private LinkInfo linkInfo = new LinkInfo();

    private byte transferAbility;

    private byte protocolVersion;

    /**
     * Count of used serviceList slots; addService writes at this index, and setServiceNum accepts
     * 0 to 10.
     */
    private byte serviceNum;

    /**
     * Always MAX_SERVICES long; slots past serviceNum hold placeholder entries from the
     * constructor, or null after setServiceList.
     */
    private ServiceInfo[] serviceList = new ServiceInfo[MAX_SERVICES];

    private byte rssi;

    private byte txPower;

    private byte deviceStatus;

    private byte deviceConfig;

    private byte batteryLeft;

    private byte batteryRight;

    private byte batteryMain;

    private DeviceDomain domain = DeviceDomain.DOMAIN_LOCAL;

    /**
     * Fills every slot with an empty ServiceInfo, so the list has no null entries until
     * setServiceList pads it.
     */
    public DeviceInfo() {
        for (int i = 0; i < MAX_SERVICES; i++) {
            serviceList[i] = new ServiceInfo();
        }
    }

    public byte[] getBtMac() {
        return btMac.clone();
    }

    /**
     * The array is copied but its ServiceInfo objects are shared, so edits to an entry reach this
     * DeviceInfo.
     */
    public ServiceInfo[] getServiceList() {
        return serviceList.clone();
    }

    public byte[] getWifiMac() {
        return wifiMac.clone();
    }

    public byte getBatteryLeft() {
        return batteryLeft;
    }

    public byte getBatteryMain() {
        return batteryMain;
    }

    public byte getBatteryRight() {
        return batteryRight;
    }

    public byte getDeviceConfig() {
        return deviceConfig;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getDeviceIp() {
        return deviceIp;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public byte getDeviceStatus() {
        return deviceStatus;
    }

    public DeviceDomain getDomain() {
        return domain;
    }

    public byte getLinkAbility() {
        return linkAbility;
    }

    /**
     * Returns the live LinkInfo, so calling its setters changes this device's link byte directly.
     */
    public LinkInfo getLinkInfo() {
        return linkInfo;
    }

    public int getProductId() {
        return productId;
    }

    public byte getProtocolVersion() {
        return protocolVersion;
    }

    public byte getRssi() {
        return rssi;
    }

    public byte getServiceNum() {
        return serviceNum;
    }

    public byte getTransferAbility() {
        return transferAbility;
    }

    public byte getTxPower() {
        return txPower;
    }

    public int getVendorId() {
        return vendorId;
    }

    /**
     * Overwrites the slot at serviceNum; for example, after setServiceList with 3 entries it fills
     * slot 3 and the count becomes 4, and an eleventh add throws.
     */
    public void addService(ServiceInfo si) {
        if (serviceNum >= MAX_SERVICES) {
            throw new IllegalStateException("max services");
        }
        serviceList[serviceNum++] = si;
    }

    public void setBatteryLeft(byte batteryLeft) {
        this.batteryLeft = batteryLeft;
    }

    public void setBatteryMain(byte batteryMain) {
        this.batteryMain = batteryMain;
    }

    public void setBatteryRight(byte batteryRight) {
        this.batteryRight = batteryRight;
    }

    public void setBtMac(byte[] mac) {
        // Any length other than six is rejected; a null array throws NullPointerException here.
        if (mac.length != DEVICE_MAC_LEN) {
            throw new IllegalArgumentException("mac");
        }
        this.btMac = mac.clone();
    }

    public void setDeviceConfig(byte deviceConfig) {
        this.deviceConfig = deviceConfig;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceIp(long deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setDeviceName(String deviceName) {
        // Null is accepted; a 16-character name throws.
        if (deviceName != null && deviceName.length() > DEVICE_NAME_MAX_LEN) {
            throw new IllegalArgumentException("name");
        }
        this.deviceName = deviceName;
    }

    public void setDeviceStatus(byte deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setDomain(DeviceDomain domain) {
        this.domain = domain;
    }

    public void setLinkAbility(byte linkAbility) {
        this.linkAbility = linkAbility;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setProtocolVersion(byte protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setRssi(byte rssi) {
        this.rssi = rssi;
    }

    /**
     * With 4 entries, the stored array has 10 slots, slots 4 to 9 are null, and serviceNum is 4;
     * more than 10 entries throws before anything changes.
     */
    public void setServiceList(ServiceInfo[] serviceList) {
        if (serviceList.length > MAX_SERVICES) {
            throw new IllegalArgumentException("services");
        }
        // The copy is shallow, so the caller's ServiceInfo objects are shared.
        this.serviceList = Arrays.copyOf(serviceList, MAX_SERVICES);
        this.serviceNum = (byte) serviceList.length;
    }

    /**
     * The list is left unchanged, so raising the count beyond the entries set makes placeholder or
     * null slots count as used.
     */
    public void setServiceNum(byte num) {
        if (num < 0 || num > MAX_SERVICES)
            throw new IllegalArgumentException("num");
        this.serviceNum = num;
    }

    public void setTransferAbility(byte transferAbility) {
        this.transferAbility = transferAbility;
    }

    public void setTxPower(byte txPower) {
        this.txPower = txPower;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public void setWifiMac(byte[] wifiMac) {
        if (wifiMac.length != DEVICE_MAC_LEN) {
            throw new IllegalArgumentException("wifimac");
        }
        this.wifiMac = wifiMac.clone();
    }

    /**
     * Packs flags into one byte: bits 0 to 2 hold the link type, bit 3 reserved1, bit 4 paired,
     * and bits 5 to 7 reserved2.
     */
    public static class LinkInfo {
        private byte raw;

        public int getLinkType() {
            return raw & 0x07;
        }

        public int getReserved1() {
            return (raw & 0x08) >> 3;
        }

        public int getReserved2() {
            // raw is sign-extended to int, but the mask drops the upper bits; for example, raw
            // 0xA5 gives 0xA0 >> 5 = 5.
            return (raw & 0xE0) >> 5;
        }

        public boolean isPaired() {
            return (raw & 0x10) != 0;
        }

        public byte getRaw() {
            return raw;
        }

        public void setLinkType(int linkType) {
            // Only the low three bits of the argument are kept, so 9 is stored as 1, and all other
            // bits of raw keep their values.
            raw = (byte) ((raw & ~0x07) | (linkType & 0x07));
        }

        public void setPaired(boolean paired) {
            if (paired)
                raw |= 0x10;
            else
                raw &= ~0x10;
        }

        public void setRaw(byte raw) {
            this.raw = raw;
        }

        public void setReserved1(int val) {
            // Only bit 0 of val is used, shifted into bit 3.
            raw = (byte) ((raw & ~0x08) | ((val & 0x01) << 3));
        }

        public void setReserved2(int val) {
            // Only the low three bits of val are used, shifted into bits 5 to 7.
            raw = (byte) ((raw & ~0xE0) | ((val & 0x07) << 5));
        }
    }

    /**
     * Holds an id byte and a data byte; the no-argument constructor leaves both zero.
     */
    public static class ServiceInfo {
        private byte serviceId;
        private byte serviceData;

        public ServiceInfo() {
        }

        public ServiceInfo(byte id, byte data) {
            this.serviceId = id;
            this.serviceData = data;
        }

        public byte getServiceData() {
            return serviceData;
        }

        public byte getServiceId() {
            return serviceId;
        }

        public void setServiceData(byte serviceData) {
            this.serviceData = serviceData;
        }

        public void setServiceId(byte serviceId) {
            this.serviceId = serviceId;
        }
    }
}
