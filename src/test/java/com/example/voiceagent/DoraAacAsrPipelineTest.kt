/*
 * Feeds hand-built ADTS packets into DoraAacAsrPipeline between start and stop, and watches its
 * log and result callbacks. Those callbacks run off the test thread, so they collect into
 * copy-on-write lists. The Harness here only supplies the server settings and waitFor.
 */
package com.example.voiceagent

import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DoraAacAsrPipelineTest {
    private val h = Harness()

    /**
     * Prepends a 7-byte header whose frame-length field is claimed, split over bytes 3 to 5 as the
     * high 2 bits, the middle 8 and the low 3. For example, claimed = 100 gives 0x40, 0x0C and
     * 0x9F. The default counts the header plus the payload.
     */
    private fun adts(raw: ByteArray, claimed: Int = raw.size + 7) = byteArrayOf(
        0xFF.toByte(), 0xF1.toByte(), 0x60, (0x40 or (claimed shr 11)).toByte(),
        (claimed shr 3).toByte(), ((claimed and 7) shl 5 or 0x1F).toByte(), 0xFC.toByte()) + raw

    @Test
    fun adtsSplitResyncsOverJunkAndDropsAFrameThatRunsPastThePacket() {
        val results = CopyOnWriteArrayList<String>()
        val log = CopyOnWriteArrayList<String>()
        val pipeline = DoraAacAsrPipeline({ log += it }, { results += it })
        pipeline.start("press")
        // Twelve zero bytes and three more junk bytes come before a well-formed frame carrying 9
        // UTF-8 bytes of text. Then comes a frame claiming 100 bytes, though only 13 follow. The
        // first must come back as the result; the second must be logged once and dropped.
        val packet = ByteArray(12) + byteArrayOf(0x00, 0xFF.toByte(), 0x12) +
            adts("好的。".toByteArray()) + adts("丢掉".toByteArray(), claimed = 100)
        pipeline.feed(packet, 0, packet.size)
        h.waitFor("decoded text") { log.any { it.startsWith("ASR definite") } }
        pipeline.stop("test")
        h.waitFor("final text") { results.isNotEmpty() }
        assertEquals(listOf("好的。"), results)
        assertEquals(1, log.count { it.startsWith("ADTS frameLen=100") })
    }

    @Test
    fun shutdownDuringASessionEndsTheDrainLoop() {
        val log = CopyOnWriteArrayList<String>()
        val pipeline = DoraAacAsrPipeline({ log += it }, {})
        pipeline.start("press")
        h.waitFor("decoder started") { log.any { it.startsWith("MediaCodec(") } }
        pipeline.shutdown()
        // The decoder logging its creation marks a running session. After shutdown, no thread may
        // still have drainPcm on its stack, or the wait times out.
        h.waitFor("drain loop ended") {
            Thread.getAllStackTraces().values.none { t -> t.any { it.methodName == "drainPcm" } }
        }
    }
}
