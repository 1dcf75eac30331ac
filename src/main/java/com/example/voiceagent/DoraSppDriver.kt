/*
 * Drives a Bluetooth SPP link for the Dora protocol stack. start() picks a bonded device by name,
 * registers this object as BTJniBridge's native proxy and callback, and opens a session on a
 * worker thread. doSppConnect, doSppSendV2 and the reader loop then move raw bytes between the
 * RFCOMM socket and LinkWrapper. When the session comes up, onSessionConnected runs a timed
 * handshake on its own thread, and native callbacks from the JniCallback sniffer become press,
 * release, wake and wear events gated by a 60-second conversation window. State such as socket,
 * sessionId, the window deadline and the per-round audio counters is shared across these threads
 * through volatile fields, and stop() resets it.
 */
package com.example.voiceagent

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import com.bytedance.dora.protocol.JniCallback
import com.bytedance.dora.protocol.LinkWrapper
import com.bytedance.dora.protocol.ProtocolAdapter
import com.bytedance.dora.protocol.ProtocolType
import com.prirobex.syswrapper.ble.BTJniBridge
import com.prirobex.syswrapper.ble.DeviceInfo
import com.prirobex.syswrapper.ble.SessionAttribute
import com.prirobex.syswrapper.ble.BTCallback
import com.prirobex.syswrapper.ble.SppNativeProxy
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * 直驱 Dora 协议栈的 SPP 后端：负责建立连接、握手、收发字节流，
 * 并把 native 回调里的按键 / 唤醒 / 佩戴事件分发给 [eventListener]。
 */
class DoraSppDriver(
    private val logSink: (String) -> Unit,
    /** 语义事件回调（按键、唤醒、佩戴状态）。 */
    @Volatile var eventListener: DoraEventListener? = null,
    /** 上行音频帧的接收方：(frame, offset, length)。 */
    private val audioSink: (ByteArray, Int, Int) -> Unit = { _, _, _ -> },
) : SppNativeProxy, BTCallback {

    /** 连接状态。 */
    enum class ConnectState { IDLE, CONNECTING, CONNECTED, FAILED }

    // Identifiers and tables used by both the static device lookups and the per-instance session
    // code; name keywords are matched case-insensitively as substrings by findConnectedFreeClip,
    // isFreeClipDevice and start().
    companion object {
        private const val TAG = "DoraSppDriver"

        const val FREECLIP_APP_KEY = ""

        /**
         * Product and vendor ids go into the DeviceInfo built by buildDeviceInfo; the device type
         * is passed to LinkWrapper.safeLinked when the session connects.
         */
        const val FREECLIP_PRODUCT_ID = 0x00100002
        const val FREECLIP_VENDOR_ID_NATIVE = 0x21
        const val FREECLIP_DEVICE_TYPE = 0x03
        /**
         * The same protocol type is passed to LinkWrapper.init and to safeLinked.
         */
        val PROTOCOL_EXTERNAL = ProtocolType.EXTERNAL.value

        /**
         * The standard Serial Port Profile UUID; start() turns it into upper-case chars for the
         * native side, and doSppConnect parses the chars it is handed back into a UUID for the
         * RFCOMM socket.
         */
        val UUID_FREECLIP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** 设备名匹配关键字（不区分大小写）。 */
        val NAME_KEYWORDS = listOf("", "", "", "")

        /** onAny 里只打 verbose 日志的 native 回调名。 */
        private val RATE_LIMITED_JNI: Set<String> = setOf(
            "",
            "onDataTransFrameState",
            "onNotifyDebugData",
            "onDBProtocolInfo",
            "onDebugSpeed",
        )

        /** 已在上层处理的回调名（同样只打 verbose 日志）。 */
        private val HANDLED_JNI: Set<String> = setOf(
            "", "", "", "",
            "", "", "", "",
        )

        /**
         * 在已配对设备里找名称匹配且系统级已连接的设备。
         * isConnected() 是隐藏 API，通过反射调用。
         */
        fun findConnectedFreeClip(): BluetoothDevice? {
            // Returns null rather than throwing when there is no adapter or when a
            // SecurityException denies the bonded-device query.
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: return null
            val bonded = try { adapter.bondedDevices ?: emptySet() } catch (_: SecurityException) { return null }
            val candidates = bonded.filter { dev ->
                val name = try { dev.name } catch (_: Exception) { null }
                name != null && NAME_KEYWORDS.any { name.contains(it, ignoreCase = true) }
            }
            // Name filtering runs first, so the reflective call below is only made on matching
            // devices.
            if (candidates.isEmpty()) return null
            // isConnected is looked up by reflection at run time; a missing method, a failed call
            // or a non-Boolean result all count as not connected, so the first matching device
            // that reports true wins and null means none did.
            return candidates.firstOrNull { dev ->
                try {
                    dev.javaClass.getMethod("isConnected").invoke(dev) as? Boolean ?: false
                } catch (_: Throwable) { false }
            }
        }

        /** 判断设备名是否匹配 [NAME_KEYWORDS]。 */
        fun isFreeClipDevice(device: BluetoothDevice): Boolean {
            // A device whose name can't be read or is null never matches.
            val name = try { device.name } catch (_: Exception) { null } ?: return false
            return NAME_KEYWORDS.any { name.contains(it, ignoreCase = true) }
        }
    }

    // Set only by doSppConnect; cleared by doSppDisconnect, stop() and the reader thread on an
    // unplanned end. The rebroadcast loop compares against it by identity to learn that its link
    // was replaced.
    @Volatile private var socket: BluetoothSocket? = null
    // 0 means no session: onTx drops outgoing frames while it is 0, and isConnected needs it
    // non-zero.
    @Volatile private var sessionId: Int = 0
    // Tells the reader thread whether the end of its loop was requested (then no onDisconnected),
    // and ends the rebroadcast loop.
    @Volatile private var stopFlag = false
    @Volatile private var handshakeStarted = false   // 防止 onSessionConnected 重复触发握手
    // start() moves it to CONNECTING, then the worker sets CONNECTED when connect returns a
    // non-zero session, or connectFailed sets FAILED; stop() leaves it unchanged.
    @Volatile var connectState: ConnectState = ConnectState.IDLE
    // Reason text for the last FAILED state; start() clears it.
    @Volatile var connectError: String = ""

    // 状态回调，由外部通过 setter 注入。
    @Volatile private var onConnected: (() -> Unit)? = null
    @Volatile private var onDisconnected: (() -> Unit)? = null
    // Called synchronously from connectFailed, which can run on the caller's thread (early checks
    // in start) or on the DoraSppInit thread.
    @Volatile private var onConnectFailed: (() -> Unit)? = null

    // Chosen by start() and used by doSppConnect to open the socket; doSppConnect returns 1 while
    // it is null.
    private var device: BluetoothDevice? = null
    // Address bytes and upper-case UUID chars, both built in start() and handed by the reader
    // thread to BTJniBridge.onSppConnected and LinkWrapper.loop.
    private var mac = ByteArray(0)
    private var uuidChars = CharArray(0)
    // Incremented once per reader thread run, so each SPP link reported to BTJniBridge gets a new
    // id.
    @Volatile private var connId = 0
    // Non-null while a reader exists, which makes startReader refuse a second one; cleared by
    // stop() or by the reader itself on an unplanned end.
    private var readerThread: Thread? = null
    private val rateCounters = HashMap<String, AtomicInteger>()

    // A socket without a session, as between doSppConnect and connect returning, still reads
    // false.
    val isConnected: Boolean get() = socket != null && sessionId != 0

    // The three setters only store callbacks; set them before start() so early failures and the
    // first onSessionConnected reach them.
    fun setOnConnectFailed(cb: () -> Unit) {
        onConnectFailed = cb
    }

    fun setOnDisconnected(cb: () -> Unit) {
        onDisconnected = cb
    }

    fun setOnConnected(cb: () -> Unit) {
        onConnected = cb
    }

    // Returns at once if a socket is already open. Failures found before the worker thread starts
    // (no adapter, permission denied, no matching device) report through connectFailed on the
    // calling thread.
    fun start() {
        if (socket != null) { logSink("Driver already running"); return }
        stopFlag = false
        connectState = ConnectState.CONNECTING
        connectError = ""

        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) { logSink("BluetoothAdapter null"); connectFailed("BluetoothAdapter null"); return }
        val target = try {
            // Unlike findConnectedFreeClip, this takes the first bonded device whose name matches,
            // without checking that it is connected.
            adapter.bondedDevices?.firstOrNull { d ->
                val n = try { d.name } catch (_: Exception) { null }
                n != null && NAME_KEYWORDS.any { n.contains(it, ignoreCase = true) }
            }
        } catch (e: SecurityException) { logSink("perm: ${e.message}"); connectFailed("perm: ${e.message}"); return }
        if (target == null) {
            logSink("")
            connectFailed("")
            return
        }
        device = target
        mac = macToBytes(target.address)
        // doSppConnect parses these chars back with UUID.fromString, which accepts upper case.
        uuidChars = UUID_FREECLIP.toString().uppercase().toCharArray()
        logSink("${target.name}/${target.address}")

        // Registration is done before the worker thread calls BTJniBridge.connect; any earlier
        // registration of this object is removed first, with errors ignored.
        BTJniBridge.setSniffer { _, msg -> Log.v(TAG, msg) }
        BTJniBridge.setNativeProxy(this)
        try { BTJniBridge.unregisterCallback(this) } catch (_: Exception) {}
        BTJniBridge.registerCallback(this)

        // JniCallback sniffer：native 反向回调的统一入口。
        //  - onTx：把协议栈要发的字节经 BTJniBridge.sendMessage 发出
        //  - onAny：语义事件分发 + 日志
        //  - onKey：以 hex 打 verbose 日志
        JniCallback.setSniffer(object : JniCallback.Sniffer {
            // Sends with the current sessionId; frames produced before connect returns a session,
            // or after stop(), are only logged and dropped. A non-zero rc from sendMessage is
            // logged, not retried.
            override fun onTx(data: ByteArray?) {
                val sid = sessionId
                if (data == null || sid == 0) { logSink("$sid"); return }
                val rc = BTJniBridge.sendMessage(sid, data, data.size, false)
                if (rc != 0) logSink("sendMessage rc=$rc$sid len=${data.size}")
            }
            override fun onKey(data: ByteArray?) {
                val hex = data?.joinToString(" ") { "%02X".format(it) } ?: "null"
                Log.v(TAG, "$hex]")
            }
            // Every callback name goes to dispatchSemanticEvent first. Uplink audio is then logged
            // by dumpAudioUplink, names in the two sets get one verbose line, and other names are
            // not logged here.
            override fun onAny(name: String, vararg args: Any?) {
                dispatchSemanticEvent(name, args)
                // 音频上行单独记录
                if (name == "onDBDataUplink") { dumpAudioUplink(args); return }
                if (name in RATE_LIMITED_JNI || name in HANDLED_JNI) {
                    Log.v(TAG, "jni: $name")
                    return
                }
            }
        })

        // 协议栈解出的音频帧转交 handleSppAudioFrame。
        LinkWrapper.setAudioTap { frame, off, len ->
            try {
                // A null frame throws at the non-null assertion; like any failure in
                // handleSppAudioFrame, it is caught and logged here, so it does not propagate into
                // LinkWrapper.
                handleSppAudioFrame(frame!!, off, len)
            } catch (t: Throwable) {
                logSink("audioTap err: ${t.message}")
            }
        }

        // 初始化与连接放到子线程，BTJniBridge.connect 可能阻塞。
        Thread({
            // Any Throwable below, and a zero session id, end in connectFailed, so a failed start
            // leaves connectState at FAILED.
            try {
                logSink("LinkWrapper.init(EXTERNAL=2)")
                LinkWrapper.init()
                LinkWrapper.init(PROTOCOL_EXTERNAL)
                val devInfo = buildDeviceInfo(target.name ?: "FreeClip", mac)
                val attr = buildSessionAttr()
                logSink("BTJniBridge.connect()")
                // The id is stored before it is checked, so onTx can use it as soon as it is
                // non-zero.
                val sid = BTJniBridge.connect(devInfo, attr)
                sessionId = sid
                logSink("connect returned sessionId=$sid")
                if (sid == 0) {
                    val msg = "SPP 通道占用或连接失败"
                    logSink("sessionId=0, abort — $msg")
                    connectFailed(msg)
                    return@Thread
                }
                // CONNECTED is set as soon as connect returns a session, before the reader starts
                // and independently of onSessionConnected, which does safeLinked and the
                // handshake.
                connectState = ConnectState.CONNECTED
                // safeLinked 在 onSessionConnected 回调里调用。
                startReader()
            } catch (t: Throwable) {
                logSink("driver init err: ${t.message}")
                Log.e(TAG, "init", t)
                connectFailed("driver init err: ${t.message}")
            }
        }, "DoraSppInit").apply { start() }
    }

    // Sets stopFlag before closing the socket, so the reader thread skips its onDisconnected path
    // when its loop returns or throws. handshakeStarted is cleared so the next session runs the
    // handshake again.
    fun stop() {
        stopFlag = true
        handshakeStarted = false
        try { BTJniBridge.unregisterCallback(this) } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        // The native session is disconnected only when an id exists; sessionId is reset to 0 even
        // if disconnect throws.
        try { if (sessionId != 0) BTJniBridge.disconnect(sessionId) } catch (_: Exception) {}
        sessionId = 0
        // Only the reference is dropped; the thread is neither joined nor interrupted.
        readerThread = null
        // 断开后佩戴状态清零。
        synchronized(wearStates) { wearStates.clear() }
        // Restores the field's initial value, so after a reconnect a first frame reporting nothing
        // worn counts as a change and notifies the listener.
        lastAnyWorn = true
    }

    // --- helper ---

    /** A start that ends before a session: FAILED, with the reason, and the failure callback. */
    private fun connectFailed(msg: String) {
        // State and reason are written before the callback runs, so the callback can read them.
        connectState = ConnectState.FAILED
        connectError = msg
        onConnectFailed?.invoke()
    }

    private fun buildDeviceInfo(name: String, macBytes: ByteArray): DeviceInfo {
        val d = DeviceInfo()
        d.setBtMac(macBytes)
        // Names longer than DeviceInfo.DEVICE_NAME_MAX_LEN characters are cut to that length.
        d.setDeviceName(name.take(DeviceInfo.DEVICE_NAME_MAX_LEN))
        d.setProductId(FREECLIP_PRODUCT_ID)
        d.setVendorId(FREECLIP_VENDOR_ID_NATIVE)
        d.setDomain(DeviceInfo.DeviceDomain.DOMAIN_REMOTE_DEVICE)
        return d
    }

    private fun buildSessionAttr(): SessionAttribute {
        val attr = SessionAttribute()
        // A fixed byte is set here; the id used for sending frames is the one BTJniBridge.connect
        // returns.
        attr.setSessionId(0x52.toByte())
        attr.setSecMode(SessionAttribute.SecMode.NONE_SEC_MODE)
        attr.setType(SessionAttribute.SessionType.SESSION_TYPE_DATA)
        attr.setProtocolType(SessionAttribute.ProtocolType.SESSION_PROTOCOL_V1)
        attr.setRole(SessionAttribute.SessionRole.SESSION_ROLE_CLIENT)
        attr.setLinkType(SessionAttribute.LinkType.LINK_TYPE_BT)
        attr.setChannelType(SessionAttribute.ChannelType.CHANNEL_SPP)
        attr.setDid("")
        attr.setUid("")
        return attr
    }

    private fun macToBytes(addr: String): ByteArray {
        val parts = addr.split(":")
        // Each of the first DEVICE_MAC_LEN colon-separated parts is parsed as hex, e.g. "AA"
        // becomes 170 and is stored as the signed byte -86. An address with fewer parts throws
        // IndexOutOfBoundsException, and a non-hex part throws NumberFormatException.
        return ByteArray(DeviceInfo.DEVICE_MAC_LEN) { parts[it].toInt(16).toByte() }
    }

    // --- SppNativeProxy 接口 ---

    override fun doSppConnect(macIn: ByteArray, uuid: CharArray): Int {
        // Returns 0 once the RFCOMM socket connects and is stored; returns 1 when no device was
        // chosen or connect throws IOException.
        logSink("→ doSppConnect uuid=${String(uuid)}")
        var created: BluetoothSocket? = null
        val s = device?.let {
            try {
                val s = it.createRfcommSocketToServiceRecord(UUID.fromString(String(uuid)))
                created = s
                // Ongoing discovery slows a connection attempt, so it is cancelled before the
                // blocking connect; a failure to cancel is ignored.
                try { BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery() } catch (_: Exception) {}
                s.connect()
                s
            } catch (e: IOException) {
                // The partly created socket is closed on failure, so the socket field only ever
                // receives a connected socket.
                try { created?.close() } catch (_: Exception) {}
                logSink("✗ socket connect failed: ${e.message}"); null
            }
        } ?: return 1
        socket = s
        logSink("✓ socket connected")
        return 0
    }

    // Closes and forgets the local socket whatever sid is given, and always reports success.
    override fun doSppDisconnect(macIn: ByteArray, uuid: CharArray, sid: Int): Int {
        logSink("$sid")
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        return 0
    }

    // Returns 0 when the frame was written or deliberately dropped, and 1 when there is no socket
    // or the write throws IOException.
    override fun doSppSendV2(sid: Int, data: ByteArray, len: Int): Int {
        val s = socket ?: return 1
        return try {
            // 只发送 native 给出的 len 字节。
            val exact = if (len == data.size) data else data.copyOf(len)
            // adapt 失败时按原帧发送；返回空数组表示该帧不发送，直接视为成功。
            val toSend = try { ProtocolAdapter.adapt(exact) } catch (t: Throwable) {
                // If ProtocolAdapter.adapt throws, the length-trimmed frame is sent unchanged.
                logSink("adapt err: ${t.message}"); exact
            }
            if (toSend.isEmpty()) {
                val head = exact.take(16).joinToString(" ") { "%02X".format(it) }
                // For frames of at least 8 bytes, bytes 6 and 7 are logged as unsigned decimals
                // back to back; shorter frames log "?".
                val sidCid = if (exact.size >= 8) "${exact[6].toInt() and 0xFF}${exact[7].toInt() and 0xFF}" else "?"
                Log.v(TAG, "adapt: FAKE_ACK ($sidCid) len=${exact.size} head=[$head]")
                return 0
            }
            // Write and flush run on the calling thread, so a slow socket blocks the native
            // caller.
            s.outputStream.write(toSend, 0, toSend.size); s.outputStream.flush(); 0
        } catch (e: IOException) { logSink("✗ TX err: ${e.message}"); 1 }
    }

    // --- BTCallback 接口 ---

    override fun onMessageReceived() {
        // Only logged; incoming bytes arrive through onChannelReceivedV1.
        logSink("cb.onMessageReceived")
    }

    override fun onChannelReceivedV2() {
        logSink("cb.onChannelReceivedV2")
    }

    /**
     * 会话建立回调：首次触发时调用 safeLinked、通知已连接，并启动后台握手线程；
     * 重复回调直接忽略。
     */
    override fun onSessionConnected(sid: Int) {
        // handshakeStarted is cleared by stop() and by the reader on an unplanned end, so each new
        // link runs this setup once.
        if (handshakeStarted) {
            logSink("cb.onSessionConnected sid=$sid → 已握手过,忽略重复回调")
            return
        }
        handshakeStarted = true
        logSink("cb.onSessionConnected sid=$sid → safeLinked + handshake")

        try {
            // A failing safeLinked is logged and does not stop onConnected or the handshake.
            LinkWrapper.safeLinked(FREECLIP_DEVICE_TYPE, FREECLIP_APP_KEY, "", PROTOCOL_EXTERNAL)
            logSink("LinkWrapper.safeLinked(type=$FREECLIP_DEVICE_TYPE, appKey=YOUR_APP_KEY, proto=$PROTOCOL_EXTERNAL)")
        } catch (t: Throwable) {
            logSink("safeLinked err: ${t.message}")
        }

        // onConnected runs on the callback's thread, before the handshake thread starts.
        onConnected?.invoke()

        // 后台握手线程；每帧 nid 由 crcNid() 计算。
        val link = socket
        Thread {
            try {
                // Delays are fixed, in milliseconds: 40 before the first key, then 3, 20, 3, 5,
                // 10, 10, 10 and 50 between the later steps.
                Thread.sleep(40)
                val keyA = buildHandshakeA()
                logSink("tx(1,2,a) handshake len=${keyA.size}")
                // The first two transmissions pass nid 0; the same payloads are then sent again
                // with a nid computed by crcNid over their sid, cid and bytes.
                LinkWrapper.tx(1, 2, keyA, 0)

                Thread.sleep(3)
                val keyB = buildHandshakeB()
                logSink("tx(2,1,b) handshake")
                LinkWrapper.tx(2, 1, keyB, 0)

                // 带 nid 再发一次 Key A / Key B
                Thread.sleep(20)
                val nidA = crcNid(1, 2, keyA)
                logSink("$nidA, retransmit-with-ack]")
                LinkWrapper.tx(1, 2, keyA, nidA)
                Thread.sleep(3)
                val nidB = crcNid(2, 1, keyB)
                logSink("$nidB, retransmit-with-ack]")
                LinkWrapper.tx(2, 1, keyB, nidB)

                Thread.sleep(5)
                // tx(1,3)：前缀 + 当前时间（毫秒）
                val ts = System.currentTimeMillis()
                // The millisecond timestamp goes through longToBE8 and is appended after the
                // prefix bytes.
                val timeBytes = byteArrayOf() + longToBE8(ts)
                logSink("${timeBytes.size}")
                LinkWrapper.tx(1, 3, timeBytes, 0)

                Thread.sleep(10)
                val reqKeyMode = byteArrayOf()
                val nidReq = crcNid(1, 1, reqKeyMode)
                logSink("$nidReq] requestKeyMode")
                LinkWrapper.tx(1, 1, reqKeyMode, nidReq)

                Thread.sleep(10)
                logSink("")
                LinkWrapper.tx(1, 4, byteArrayOf(), 0)

                Thread.sleep(10)
                val nidInfo = crcNid(2, 1, keyB)
                logSink("tx(2,1,b) requestProtocolInfo nid=$nidInfo")
                LinkWrapper.tx(2, 1, keyB, nidInfo)

                Thread.sleep(50)

                // 每 5 秒重发一次 tx(1,3)，直到 stop() 或本次连接的 socket 被换掉。
                val bcastPayload = byteArrayOf()
                // Checked both before and after each 5-second sleep, so after stop() or a new link
                // at most one sleep passes before the loop exits, with no frame sent; a failed tx
                // also ends the loop.
                while (!stopFlag && socket === link) {
                    Thread.sleep(5000)
                    if (stopFlag || socket !== link) break
                    try {
                        LinkWrapper.tx(1, 3, bcastPayload, 0)
                    } catch (t: Throwable) {
                        logSink("rebroadcast err: ${t.message}")
                        break
                    }
                }
            } catch (t: Throwable) {
                logSink("handshake err: ${t.message}")
            }
        }.apply { isDaemon = true; name = "DoraHandshake" }.start()
    }

    // --- 握手帧构造 ---

    private fun buildHandshakeB(): ByteArray {
        return byteArrayOf()
    }

    /**
     * LinkWrapper.tx 的 nid 参数 = CRC16/MODBUS(sid + cid + payload)。
     */
    private fun crcNid(sid: Int, cid: Int, data: ByteArray): Int {
        // Packs sid and cid as one byte each (low 8 bits) in front of the payload, then runs
        // CRC-16 from 0xFFFF with the reflected polynomial 0xA001, taking each byte low bit first.
        val packed = ByteArray(2 + data.size)
        packed[0] = sid.toByte(); packed[1] = cid.toByte()
        System.arraycopy(data, 0, packed, 2, data.size)
        var crc = 0xFFFF
        for (b in packed) {
            crc = crc xor (b.toInt() and 0xFF)
            for (i in 0 until 8) {
                val odd = crc and 1
                crc = crc shr 1
                if (odd == 1) crc = crc xor 0xA001
            }
        }
        // Worked example: sid 1, cid 2 and an empty payload pack to 01 02. The CRC is 0x807E after
        // the first byte and 0xE181 (57729) after the second.
        return crc and 0xFFFF
    }

    private fun longToBE8(v: Long): ByteArray = byteArrayOf()

    /**
     * set-conversation-mode 参数：前缀 + 长度 + TLV。
     * TLV 长度 ≥ 128 时用两字节编码（首字节最高位置 1）。
     */
    private fun buildSetConversationMode(
        businessType: Int, control: Int, timeoutSec: Int, sensitivity: Int, scene: Int,
    ): ByteArray {
        // The timeout goes in as two big-endian bytes from its low 16 bits, e.g. 300 becomes 0x01
        // 0x2C; the other fields are length-1 TLVs holding the low byte of each argument.
        val timeoutBE = byteArrayOf(((timeoutSec ushr 8) and 0xFF).toByte(), (timeoutSec and 0xFF).toByte())
        val tlv = byteArrayOf(1, 1, businessType.toByte()) +
                  byteArrayOf(2, 1, control.toByte()) +
                  byteArrayOf() +
                  timeoutBE +
                  byteArrayOf(4, 1, sensitivity.toByte()) +
                  byteArrayOf(5, 1, scene.toByte())
        // Lengths below 128 take one byte. From 128 up, the first byte is 0x80 plus the length
        // divided by 128 (low 7 bits) and the second byte is the remainder, e.g. 200 gives 0x81
        // 0x48.
        val lenBytes = if (tlv.size >= 0x80) {
            byteArrayOf(((tlv.size / 128) and 0x7F or 0x80).toByte(), (tlv.size % 128).toByte())
        } else byteArrayOf(tlv.size.toByte())
        return byteArrayOf() + lenBytes + tlv
    }

    // The ability TLV length is written as one byte from ability.size, so it matches the true
    // length only while that size is below 256.
    private fun buildHandshakeA(): ByteArray {
        val base = byteArrayOf() + byteArrayOf()
        val name = "vuiAbilityShift".toByteArray(Charsets.UTF_8)
        val ability = name + byteArrayOf()
        return base +
               byteArrayOf(0x12, ability.size.toByte()) +   // TLV type=0x12, len=ability.size
               ability +
               byteArrayOf()
    }

    /** 收到的数据交给 LinkWrapper，并顺带解析佩戴状态帧。 */
    override fun onChannelReceivedV1(data: ByteArray) {
        // The frame reaches LinkWrapper.rx first; a failure there is logged, and the wear parser
        // still sees the same bytes.
        try { LinkWrapper.rx(data) } catch (t: Throwable) { logSink("rx err: ${t.message}") }
        parseDevStateFrame(data)
    }

    /**
     * 解析 33 字节的设备状态帧：按来源 id 记录佩戴标志（data[30] == 1），
     * 任一来源佩戴即视为佩戴；汇总结果变化时通知 [eventListener]。
     */
    private fun parseDevStateFrame(data: ByteArray) {
        // Only 33-byte frames that start with 0xA5, have 0x1C at index 2 and have 0x01 0x03 at
        // indexes 6 and 7 are treated as state frames; anything else returns quietly.
        if (data.size != 33) return
        if (data[0] != 0xa5.toByte()) return
        if (data[2] != 0x1c.toByte()) return
        if (data[6] != 0x01.toByte() || data[7] != 0x03.toByte()) return
        // The source id is bytes 4 and 5, big-endian: 0x12 0x34 gives 0x1234. Id 0 is ignored.
        val sid = ((data[4].toInt() and 0xFF) shl 8) or (data[5].toInt() and 0xFF)
        if (sid == 0) return
        val wakeEnabled = (data[30].toInt() and 0xFF) == 0x01
        var anyWorn = false
        // wearStates is a plain HashMap, so every access, here and in stop(), holds its lock, and
        // the any-worn scan runs under the same lock as the update.
        synchronized(wearStates) {
            wearStates[sid] = wakeEnabled
            for (v in wearStates.values) if (v) { anyWorn = true; break }
        }
        // Only changes of the combined flag notify the listener. Because lastAnyWorn starts true,
        // a first frame with the flag set stays quiet, while one with it cleared notifies false;
        // with two sources, false is reported only after both report 0.
        if (anyWorn != lastAnyWorn) {
            lastAnyWorn = anyWorn
            logSink("${if (anyWorn) "" else ""} (src=%04X worn=$wakeEnabled)".format(sid))
            eventListener?.onWearStateChanged(anyWorn)
        }
    }

    // Only logged; link teardown is handled by the reader thread when its loop ends.
    override fun onSessionDisconnected(sid: Int) {
        logSink("cb.onSessionDisconnected sid=$sid")
    }

    /**
     * 读线程：先 onSppConnected，再由 LinkWrapper.loop 阻塞读取 socket 输入流。
     * 非主动停止时结束即视为断开。
     */
    private fun startReader() {
        // A second call while a reader exists does nothing.
        if (readerThread != null) return
        readerThread = Thread({
            // If doSppConnect stored no socket, the thread ends here without reporting a link or
            // calling onDisconnected.
            val s = socket ?: return@Thread
            try {
                connId += 1
                BTJniBridge.onSppConnected(mac, uuidChars, connId)
                logSink("BTJniBridge.onSppConnected connId=$connId")
                // LinkWrapper.loop runs on this thread until it returns or throws; either way, the
                // code after the try runs.
                LinkWrapper.loop(s.inputStream, mac, uuidChars, connId, false)
            } catch (t: Throwable) {
                logSink("loop end: ${t.message}")
            }
            // Only an end not caused by stop() clears the link state and calls onDisconnected;
            // sessionId and connectState are left as they were.
            if (!stopFlag) {
                socket = null
                readerThread = null
                handshakeStarted = false
                onDisconnected?.invoke()
            }
        }, "DoraSppLoop").apply { isDaemon = true; start() }
    }

    /** 记录 onDBDataUplink 的参数：首帧打 info 日志，其余打 verbose。 */
    private fun dumpAudioUplink(args: Array<out Any?>) {
        // Arguments are read by position with fallbacks: missing or non-numeric ints become -1,
        // and missing arrays count as length 0.
        val type = (args.getOrNull(0) as? Number)?.toInt() ?: -1
        val param = (args.getOrNull(1) as? Number)?.toInt() ?: -1
        val data = args.getOrNull(2) as? ByteArray
        val payload = args.getOrNull(3) as? ByteArray
        // The counter is reset whenever a new conversation window opens, so "#1" marks the first
        // uplink of each round.
        val n = audioUplinkCount.incrementAndGet()
        val left = data?.size ?: 0
        val right = payload?.size ?: 0
        if (n == 1) {
            logSink("audio↑ #1 开始 i=$type$param len=$left$right")
        } else {
            Log.v(TAG, "audio↑ #$n$type$param len=$left$right")
        }
    }

    /** 通过 tx(2,5) 发送 VUI 事件，nid 由 crcNid 计算。 */
    private fun sendVuiEvent(payload: ByteArray, label: String) {
        try {
            // Every VUI event goes out on sid 2, cid 5 with its CRC nid; a failure is logged and
            // not rethrown.
            val nid = crcNid(2, 5, payload)
            val hex = payload.joinToString(" ") { "%02X".format(it) }
            logSink("$label=[$hex$nid")
            LinkWrapper.tx(2, 5, payload, nid)
        } catch (t: Throwable) {
            logSink("sendVuiEvent err: ${t.message}")
        }
    }

    /**
     * 把 native 回调按名称路由为按键事件（按下 / 松开 / 结束）和唤醒事件，
     * 在对话窗口内的重复按下与唤醒会被忽略。
     */
    private fun dispatchSemanticEvent(name: String, args: Array<out Any?>) {
        // With no listener the event is dropped before any state changes, so the window and
        // counters only move while someone listens.
        val l = eventListener ?: run {
            if (name == "")
                logSink("dispatch: listener=null name=$name")
            return
        }
        try {
            when (name) {
                "onDBCmdUpLink" -> {
                    // param selects the key action: 2 is press, 1 release, 3 end; any other value
                    // does nothing.
                    val type = (args.getOrNull(0) as? Number)?.toInt()
                    val cmd = (args.getOrNull(1) as? Number)?.toInt()
                    val param = (args.getOrNull(2) as? Number)?.toInt()
                    logSink("dispatch: onDBCmdUpLink (i1=$type$cmd$param$lastTapDownMs")
                    when (param) {
                        // 按下
                        2 -> {
                            // The press time is recorded even when the press is then ignored, so a
                            // release is timed from the latest press.
                            val now = System.currentTimeMillis()
                            lastTapDownMs = now
                            // 对话窗口内的重复按下直接忽略
                            if (now < conversationUntilMs) {
                                // A press inside an open window leaves the window unchanged, e.g.
                                // a press 20 s after opening is ignored with 40000 ms left.
                                val rem = conversationUntilMs - now
                                logSink("press 忽略(对话窗口剩 $rem")
                                return
                            }
                            // 开启新的对话窗口
                            conversationUntilMs = now + CONVERSATION_WINDOW_MS
                            // A new window resets the audio counters and speechStartSent, then
                            // sends ASR_START before notifying the listener.
                            audioUplinkCount.set(0)
                            sppAudioFrameCount.set(0)
                            sppAudioBytesThisSession = 0
                            speechStartSent = false
                            logSink("${CONVERSATION_WINDOW_MS / 1000}")
                            sendVuiEvent(byteArrayOf(), "ASR_START")
                            l.onVoiceStart("press")
                        }
                        // 松开：窗口内按下后 1.5 秒以上的松开会关闭窗口
                        1 -> {
                            val now = System.currentTimeMillis()
                            // If no press was ever seen, lastTapDownMs is 0 and the duration
                            // equals the current time in ms.
                            val duration = now - lastTapDownMs
                            if (now < conversationUntilMs) {
                                // Inside the window, a release under 1500 ms after the press is
                                // ignored, e.g. at 800 ms; one at 2000 ms closes the window and
                                // ends the voice round. Outside a window, every release ends it.
                                if (duration < 1500L) {
                                    logSink("release 忽略(elapsed=$duration")
                                    return
                                }
                                logSink("release tap-stop elapsed=${duration}ms → 关对话窗口 + 停 pipeline")
                                conversationUntilMs = 0
                                l.onVoiceEnd("$duration")
                                return
                            }
                            logSink("release 收到 elapsed=$duration")
                            l.onVoiceEnd("release@$duration")
                        }
                        // End closes the window unconditionally before notifying the listener.
                        3 -> {
                            conversationUntilMs = 0
                            logSink("")
                            l.onVoiceEnd("")
                        }
                        else -> {}
                    }
                }
                "onDBCmdWakeUp" -> {
                    // Positions 1, 3 and 4 hold the word, acoustic score and language confidence;
                    // the other values are only logged.
                    val i0 = (args.getOrNull(0) as? Number)?.toInt()
                    val word = args.getOrNull(1) as? String ?: ""
                    val i2 = (args.getOrNull(2) as? Number)?.toInt()
                    val acoustic = (args.getOrNull(3) as? Number)?.toFloat()
                    val langConf = (args.getOrNull(4) as? Number)?.toFloat()
                    val f5 = (args.getOrNull(5) as? Number)?.toFloat()
                    val i6 = (args.getOrNull(6) as? Number)?.toInt()
                    val i7 = (args.getOrNull(7) as? Number)?.toInt()
                    val f8 = (args.getOrNull(8) as? Number)?.toFloat()
                    val f9 = (args.getOrNull(9) as? Number)?.toFloat()
                    logSink("wake RAW i0=$i0 word=$word$i2$acoustic$langConf$f5$i6$i7$f8$f9")
                    val now = System.currentTimeMillis()
                    // 对话窗口内的唤醒忽略
                    if (now < conversationUntilMs) {
                        // Wake events during an open window are ignored, the same as presses.
                        logSink("wake 忽略(对话窗口剩 ${conversationUntilMs - now}")
                        return
                    }
                    // A missing score counts as 0, so a wake without language confidence is always
                    // rejected by the 0.8 threshold.
                    val acousticScore = acoustic ?: 0f
                    val langScore = langConf ?: 0f
                    logSink("wake word=$word acoustic=${"".format(acousticScore)} langConf=${"".format(langScore)}")
                    // langConf 低于 0.8 视为误唤醒：发事件并停止对话模式
                    if (langScore < 0.8f) {
                        // A rejected wake, e.g. langConf 0.75, sends an event and a
                        // stop-conversation-mode frame on sid 0x2B (43), cid 0xB4 (180), and opens
                        // no window.
                        logSink("wake 忽略(langConf=${"".format(langScore)}")
                        sendVuiEvent(byteArrayOf(), "")
                        try {
                            val payload = buildSetConversationMode(22, 0, 0, 1, 0)
                            val nid = crcNid(0x2B, 0xB4, payload)
                            logSink("tx(43,180) stopConversationMode(reject-wake) nid=$nid")
                            LinkWrapper.tx(0x2B, 0xB4, payload, nid)
                        } catch (t: Throwable) {
                            logSink("stopConversationMode err: ${t.message}")
                        }
                        return
                    }
                    // An accepted wake, e.g. langConf 0.92, opens the same 60-second window as a
                    // press and sends KWS_RESULT before ASR_START.
                    conversationUntilMs = now + CONVERSATION_WINDOW_MS
                    audioUplinkCount.set(0)
                    sppAudioFrameCount.set(0)
                    sppAudioBytesThisSession = 0
                    speechStartSent = false
                    logSink("${CONVERSATION_WINDOW_MS / 1000}")
                    sendVuiEvent(byteArrayOf(), "KWS_RESULT")
                    sendVuiEvent(byteArrayOf(), "ASR_START")
                    l.onVoiceStart("wake:$word:${"".format(langScore)}")
                }
                else -> {}
            }
        } catch (t: Throwable) {
            logSink("dispatchSemanticEvent err: ${t.message}")
        }
    }

    // 对话窗口截止时间（毫秒时间戳），0 表示无窗口
    @Volatile private var conversationUntilMs: Long = 0L
    @Volatile private var lastTapDownMs: Long = 0L  // 最近一次按下的时间，用于计算松开间隔
    // Window length in milliseconds; a press or wake at time t keeps the window open until t +
    // 60000.
    private val CONVERSATION_WINDOW_MS: Long = 60_000L

    // 本轮是否已收到过音频帧
    @Volatile private var speechStartSent: Boolean = false
    // 每轮的上行音频统计
    private val audioUplinkCount = AtomicInteger(0)
    // Reset whenever a new window opens; these are only used in log lines.
    private val sppAudioFrameCount = AtomicInteger(0)
    @Volatile private var sppAudioBytesThisSession: Long = 0

    // 各来源 id 的佩戴标志
    private val wearStates = HashMap<Int, Boolean>()
    @Volatile private var lastAnyWorn: Boolean = true

    /** LinkWrapper.setAudioTap 的回调：统计音频帧并转交 audioSink。 */
    private fun handleSppAudioFrame(frame: ByteArray, off: Int, len: Int) {
        // Counts and logs the frame, then marks speech as started, so onPipelineEnd sends the stop
        // sequence for this round.
        val n = sppAudioFrameCount.incrementAndGet()
        sppAudioBytesThisSession += len
        if (n == 1) logSink("spp-audio #1 开始收流 len=$len")
        else Log.v(TAG, "spp-audio #$n len=$len total=${sppAudioBytesThisSession}")
        if (!speechStartSent) { speechStartSent = true }
        try {
            // A throwing audioSink is logged here, so a failing consumer does not break
            // LinkWrapper's tap.
            audioSink(frame, off, len)
        } catch (t: Throwable) {
            logSink("audioSink err: ${t.message}")
        }
    }

    /**
     * 本轮语音结束：若本轮收到过音频，则发送结束事件、停止对话模式并关闭对话窗口。
     */
    fun onPipelineEnd() {
        // Does nothing unless a frame has arrived since the last window opened or the last call,
        // so the stop sequence goes out at most once per round. It clears speechStartSent first,
        // then sends an event and the same stop-conversation-mode frame used for rejected wakes,
        // and finally closes the window.
        if (!speechStartSent) return
        speechStartSent = false
        sendVuiEvent(byteArrayOf(), "")
        try {
            val payload = buildSetConversationMode(22, 0, 0, 1, 0)
            val nid = crcNid(0x2B, 0xB4, payload)
            logSink("tx(43,180) stopConversationMode(scene=BROADCAST) nid=$nid")
            LinkWrapper.tx(0x2B, 0xB4, payload, nid)
        } catch (t: Throwable) {
            logSink("stopConversationMode err: ${t.message}")
        }
        conversationUntilMs = 0
    }

}
