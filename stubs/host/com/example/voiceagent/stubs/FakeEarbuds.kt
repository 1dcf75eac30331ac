// Stand-in for the FreeClip earbuds (a device): a bonded Robolectric Bluetooth device, listed on the
// A2DP proxy while in range, and the two pipes of a fresh RFCOMM socket for each connection that the
// phone opens. It sends key, wake, audio and worn frames (DoraWire) and reads, and prints, the frames
// that the phone sends. The two shadows at the end (registered in robolectric.properties) play the
// phone's Bluetooth stack: the A2DP service outlives the app's proxy, and each RFCOMM request gets
// its own socket, which the earbuds answer.
package com.example.voiceagent.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.IBinder
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice

class FakeEarbuds(private val print: (String) -> Unit) {

    companion object {
        const val ADDRESS = "00:11:22:33:44:55"
        const val NAME = "FreeClip"
        private const val SRC = 0x0101
        /** Text bytes per ADTS frame; Robolectric's MediaCodec buffers hold 512. */
        private const val CHUNK = 200
    }

    lateinit var device: BluetoothDevice
        private set
    /** The channel of the phone's current connection; null while there is none. */
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var inRange = true
    @Volatile private var refusal: IOException? = null
    /** The pipes break when their writing thread ends, so one long-lived thread writes. */
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "earbuds-tx").apply { isDaemon = true } }
    private var seq = 0

    /** Pairs the earbuds and lists them as A2DP-connected. Needs BLUETOOTH_CONNECT granted. */
    fun pair() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val sa = shadowOf(adapter)
        sa.setEnabled(true)
        device = adapter.getRemoteDevice(ADDRESS)
        shadowOf(device).setName(NAME)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        Shadow.extract<ShadowEarbudsDevice>(device).earbuds = this
        sa.setBondedDevices(setOf(device))
        sa.setProfileProxy(BluetoothProfile.A2DP, object : BluetoothProfile {
            override fun getConnectedDevices() = if (inRange) listOf(device) else emptyList()
            override fun getDevicesMatchingConnectionStates(states: IntArray) =
                if (BluetoothProfile.STATE_CONNECTED in states) connectedDevices else emptyList()
            override fun getConnectionState(d: BluetoothDevice) =
                if (d == device && inRange) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED
            override fun onServiceConnected(service: IBinder?) {}
            override fun onServiceDisconnected() {}
            override fun getAdapter(): BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        })
    }

    /** Answers a new RFCOMM connection from the phone: a fresh channel, or a refusal. */
    fun accept(s: BluetoothSocket) {
        val e = refusal ?: if (inRange) null else IOException("read failed, socket might closed or timeout")
        if (e != null) {
            // Robolectric throws the set exception only from a closed socket.
            shadowOf(s).setConnectException(e)
            s.close()
            return
        }
        socket = s
        Thread({ readLoop(s) }, "earbuds-rx").apply { isDaemon = true }.start()
    }

    /** The SPP channel refuses every later connection with [e]. */
    fun refuseConnects(e: IOException) {
        refusal = e
    }

    /** Out of range: off the A2DP list, the SPP channel closes, new connections fail, ACL goes down. */
    fun away() {
        inRange = false
        val s = socket
        socket = null
        writer.execute { s?.let { shadowOf(it).inputStreamFeeder.close(); it.close() } }
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED)
    }

    /** Back in range: listed on A2DP again, connections accepted, ACL comes up. */
    fun near() {
        inRange = true
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED)
    }

    private fun broadcast(action: String) =
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))

    fun press() = key(2)
    fun release() = key(1)
    fun end() = key(3)

    fun wake(word: String, conf: Float) = send(2, 1,
        byteArrayOf(1, 0, 90, Math.round(conf * 100).toByte()) + word.toByteArray(Charsets.UTF_8))

    fun worn(on: Boolean) = send(1, 3, ByteArray(23).also { it[22] = if (on) 1 else 0 })

    /** "Speaks": ADTS frames whose raw payload is the UTF-8 text, in audio frames. */
    fun say(text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        for (off in bytes.indices step CHUNK) {
            val raw = bytes.copyOfRange(off, minOf(bytes.size, off + CHUNK))
            val header = ByteArray(12).also { it[0] = (seq++).toByte() }
            send(2, 2, header + adts(raw))
        }
    }

    private fun key(param: Int) = send(2, 4, byteArrayOf(1, 1, param.toByte(), 0, 0))

    private fun adts(raw: ByteArray): ByteArray {
        val len = raw.size + 7
        // MPEG-4 AAC LC, 16 kHz (index 8), mono, no CRC.
        return byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x60, (0x40 or (len shr 11)).toByte(),
            (len shr 3).toByte(), ((len and 7) shl 5 or 0x1F).toByte(), 0xFC.toByte()) + raw
    }

    private fun send(sid: Int, cid: Int, payload: ByteArray) {
        val frame = DoraWire.frame(SRC, sid, cid, payload)
        writer.execute {
            val socket = socket ?: return@execute
            try {
                // One frame at a time into an empty pipe, so the phone reads each frame whole.
                val phoneIn = socket.inputStream
                var waited = 0
                while (phoneIn.available() > 0 && waited++ < 400) Thread.sleep(5)
                val out = shadowOf(socket).inputStreamFeeder
                out.write(frame)
                out.flush()
            } catch (e: IOException) {
                print("earbuds: send failed: ${e.message}")
            }
        }
    }

    private fun readLoop(s: BluetoothSocket) {
        val sink = shadowOf(s).outputStreamSink
        val buf = ByteArrayOutputStream()
        while (socket === s) {
            val b = try { sink.read() } catch (e: IOException) { Thread.sleep(20); continue }
            if (b < 0) { Thread.sleep(20); continue }
            if (buf.size() == 0 && b != 0xa5) continue
            buf.write(b)
            val f = buf.toByteArray()
            if (f.size >= 3 && f.size == 5 + ((f[1].toInt() and 0xff) shl 8 or (f[2].toInt() and 0xff))) {
                val p = DoraWire.payload(f, f.size)
                print("earbuds ← sid=${f[DoraWire.SID].toInt() and 0xff} cid=${f[DoraWire.CID].toInt() and 0xff} " +
                    "payload=[${p.joinToString(" ") { "%02X".format(it) }}]")
                buf.reset()
            }
        }
    }
}

/** The phone's Bluetooth stack: closing the app's A2DP proxy leaves the profile service listing the earbuds. */
@Implements(BluetoothAdapter::class)
class ShadowEarbudsAdapter : ShadowBluetoothAdapter() {
    @Implementation
    override fun closeProfileProxy(profile: Int, proxy: BluetoothProfile?) {
        if (profile != BluetoothProfile.A2DP) super.closeProfileProxy(profile, proxy)
    }
}

/** The phone's Bluetooth stack: each RFCOMM request to the earbuds opens a new socket, which they answer. */
@Implements(BluetoothDevice::class)
class ShadowEarbudsDevice : ShadowBluetoothDevice() {
    var earbuds: FakeEarbuds? = null

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        val e = earbuds ?: return super.createRfcommSocketToServiceRecord(uuid)
        return Shadow.newInstanceOf(BluetoothSocket::class.java).also { e.accept(it) }
    }
}
