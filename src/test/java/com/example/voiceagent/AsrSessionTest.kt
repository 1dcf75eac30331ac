/*
 * Checks AsrSession's two stop rules and its error result against the clock that advance moves.
 * After a definite result the session must stop exactly at defMs of quiet. With no text at all it
 * must stop at IDLE_MS. A failing ASR must give empty text plus an err log line.
 */
package com.example.voiceagent

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AsrSessionTest {
    private val h = Harness()
    private val log = CopyOnWriteArrayList<String>()
    private val scope = CoroutineScope(Dispatchers.IO)

    @After fun tearDown() = h.stop()

    @Test
    fun stopsAfterDefiniteTextThenQuietForDefMs() {
        val session = AsrSession(2_000) { log += it }
        val result = session.launchAsr(scope)
        session.feed("你好。".toByteArray())
        h.waitFor("definite text") { log.any { it.startsWith("definite") } }
        // 1999 ms of quiet is one short of defMs 2000, so there is no stop yet; one more
        // millisecond reaches it.
        h.advance(1_999)
        assertFalse(session.shouldStop())
        h.advance(1)
        assertTrue(session.stopReason()!!.startsWith("definite"))
        session.closePcm()
        assertEquals("你好。", runBlocking { result.await() })
    }

    @Test
    fun stopsAfterTwentySecondsWithoutText() {
        val session = AsrSession(2_000) { log += it }
        // No ASR runs here. The quiet time counts from construction, so 19999 ms is one short of
        // 20000.
        h.advance(19_999)
        assertFalse(session.shouldStop())
        h.advance(1)
        assertTrue(session.stopReason()!!.startsWith("空闲"))
    }

    @Test
    fun asrErrorGivesEmptyTextAndIsLogged() {
        DoubaoAsrClient.accessKey = "wrong"
        val session = AsrSession(2_000) { log += it }
        val result = session.launchAsr(scope)
        session.closePcm()
        assertEquals("", runBlocking { result.await() })
        assertTrue(log.any { it.startsWith("err: ASR err") })
    }
}
