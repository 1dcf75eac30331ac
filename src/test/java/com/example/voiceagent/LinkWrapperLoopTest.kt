/*
 * Runs LinkWrapper.loop on in-memory streams and records which frames it hands to a callback
 * registered with BTJniBridge, plus what it sends to the audio tap. Frames are built with
 * DoraWire, and the tests read the sid and cid bytes at DoraWire's offsets. passedFrames registers
 * the callback and runs the loop until the stream runs out, where an EOFException is expected. It
 * then unregisters in finally, so no test's callback outlives it.
 */
package com.example.voiceagent

import com.bytedance.dora.protocol.LinkWrapper
import com.example.voiceagent.stubs.DoraWire
import com.prirobex.syswrapper.ble.BTCallback
import com.prirobex.syswrapper.ble.BTJniBridge
import java.io.ByteArrayInputStream
import java.io.EOFException
import java.io.FilterInputStream
import java.io.InputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkWrapperLoopTest {
    /**
     * Only onChannelReceivedV1 is forwarded; nothing is checked about the other callbacks.
     */
    private fun callback(onData: (ByteArray) -> Unit) = object : BTCallback {
        override fun onSessionConnected(sid: Int) {}
        override fun onSessionDisconnected(sid: Int) {}
        override fun onMessageReceived() {}
        override fun onChannelReceivedV1(data: ByteArray) = onData(data)
        override fun onChannelReceivedV2() {}
    }

    /** The frames that the loop passes on from [stream], until it ends. */
    private fun passedFrames(stream: InputStream, onFrame: () -> Unit = {}): List<ByteArray> {
        val passed = mutableListOf<ByteArray>()
        val callback = callback { passed += it; onFrame() }
        BTJniBridge.registerCallback(callback)
        try {
            LinkWrapper.loop(stream, ByteArray(6), CharArray(0), 1, false)
        } catch (_: EOFException) {
        } finally {
            BTJniBridge.unregisterCallback(callback)
        }
        return passed
    }

    @Test
    fun loopPassesAllowedSidCidPairsAndTapsAudio() {
        val audio = ByteArray(20) { it.toByte() }
        var tapped = ByteArray(0)
        // The tap gets a buffer plus an offset and length, so the payload is copied out at once.
        LinkWrapper.setAudioTap { whole, off, len -> tapped = whole.copyOfRange(off, off + len) }
        // Of these five frames, (3,3) and (1,1) must be dropped and the other three passed in
        // order. The audio frame (2,2) is both passed and tapped.
        val stream = listOf(
            DoraWire.frame(0x0101, 3, 3, byteArrayOf(9)),
            DoraWire.frame(0x0101, 1, 1, byteArrayOf(9)),
            DoraWire.frame(0x0101, 1, 3, byteArrayOf(9)),
            DoraWire.frame(0x0101, 0x2b, 0x7f, byteArrayOf(9)),
            DoraWire.frame(0x0101, 2, 2, audio),
        ).reduce(ByteArray::plus)
        val passed = try {
            passedFrames(ByteArrayInputStream(stream))
        } finally {
            // Reset in finally, since the tap is set on LinkWrapper itself and would otherwise
            // reach later tests.
            LinkWrapper.setAudioTap(null)
        }
        assertEquals(listOf(1 to 3, 0x2b to 0x7f, 2 to 2),
            passed.map { it[DoraWire.SID].toInt() to it[DoraWire.CID].toInt() })
        assertArrayEquals(audio, tapped)
    }

    @Test
    fun loopSkipsAStrayByteAndReadsAFrameThatArrivesInPieces() {
        val frame = DoraWire.frame(0x0101, 1, 3, byteArrayOf(1, 2, 3, 4, 5, 6))
        // One stray zero byte comes before the frame, and each read returns at most 4 bytes. The
        // loop must skip to the frame start and assemble the frame over several reads.
        val inPieces = object : FilterInputStream(ByteArrayInputStream(byteArrayOf(0x00) + frame)) {
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 4))
        }
        // The passed bytes must equal the whole frame, header included.
        assertArrayEquals(arrayOf(frame), passedFrames(inPieces).toTypedArray())
    }

    @Test
    fun aCallbackRegisteredFromAnotherThreadDuringAFrameLeavesTheLoopRunning() {
        val frame = DoraWire.frame(0x0101, 1, 3, byteArrayOf(1))
        val late = callback {}
        var registered = false
        try {
            // While the loop is still inside its first callback, another thread registers a second
            // callback and is joined. The second frame must still arrive.
            val passed = passedFrames(ByteArrayInputStream(frame + frame)) {
                if (!registered) Thread { BTJniBridge.registerCallback(late) }.apply { start(); join() }
                // Set after the first frame, so the registering thread runs only once.
                registered = true
            }
            assertEquals(2, passed.size)
        } finally {
            BTJniBridge.unregisterCallback(late)
        }
    }
}
