/*
 * Checks ProtocolAdapter.adapt on DoraWire frames. Frames with sid/cid (2,5) and (0x2b,0xb4) come
 * back unchanged, (1,1) comes back empty, and bytes that don't form a frame pass through as they
 * are.
 */
package com.example.voiceagent

import com.bytedance.dora.protocol.ProtocolAdapter
import com.example.voiceagent.stubs.DoraWire
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolAdapterTest {
    @Test
    fun passesWhatTheDeviceTakesAndFakeAcksTheRest() {
        val vui = DoraWire.frame(0, 2, 5, byteArrayOf(1, 2))
        assertArrayEquals(vui, ProtocolAdapter.adapt(vui))
        val conversation = DoraWire.frame(0, 0x2b, 0xb4, byteArrayOf(1))
        assertArrayEquals(conversation, ProtocolAdapter.adapt(conversation))
        assertEquals(0, ProtocolAdapter.adapt(DoraWire.frame(0, 1, 1, byteArrayOf(1))).size)
        val raw = byteArrayOf(0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x01)
        assertArrayEquals(raw, ProtocolAdapter.adapt(raw))
    }
}
