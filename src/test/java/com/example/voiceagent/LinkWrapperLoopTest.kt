package com.example.voiceagent

import com.bytedance.dora.protocol.LinkWrapper
import com.example.voiceagent.stubs.DoraWire
import com.prirobex.syswrapper.ble.BTCallback
import com.prirobex.syswrapper.ble.BTJniBridge
import java.io.ByteArrayInputStream
import java.io.EOFException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkWrapperLoopTest {
    @Test
    fun loopPassesAllowedSidCidPairsAndTapsAudio() {
        val passed = mutableListOf<Pair<Int, Int>>()
        val callback = object : BTCallback {
            override fun onSessionConnected(sid: Int) {}
            override fun onSessionDisconnected(sid: Int) {}
            override fun onMessageReceived() {}
            override fun onChannelReceivedV1(data: ByteArray) { passed += data[DoraWire.SID].toInt() to data[DoraWire.CID].toInt() }
            override fun onChannelReceivedV2() {}
        }
        val audio = ByteArray(20) { it.toByte() }
        var tapped = ByteArray(0)
        LinkWrapper.setAudioTap { whole, off, len -> tapped = whole.copyOfRange(off, off + len) }
        val stream = listOf(
            DoraWire.frame(0x0101, 3, 3, byteArrayOf(9)),
            DoraWire.frame(0x0101, 1, 1, byteArrayOf(9)),
            DoraWire.frame(0x0101, 1, 3, byteArrayOf(9)),
            DoraWire.frame(0x0101, 0x2b, 0x7f, byteArrayOf(9)),
            DoraWire.frame(0x0101, 2, 2, audio),
        ).reduce(ByteArray::plus)
        BTJniBridge.registerCallback(callback)
        try {
            LinkWrapper.loop(ByteArrayInputStream(stream), ByteArray(6), CharArray(0), 1, false)
        } catch (_: EOFException) {
        } finally {
            BTJniBridge.unregisterCallback(callback)
            LinkWrapper.setAudioTap(null)
        }
        assertEquals(listOf(1 to 3, 0x2b to 0x7f, 2 to 2), passed)
        assertArrayEquals(audio, tapped)
    }
}
