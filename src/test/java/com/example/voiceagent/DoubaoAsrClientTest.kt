/*
 * Runs the ASR client's streamRecognize against the server that Harness configures, with text
 * bytes as the audio chunks. The tests read what the call returns, the callbacks it makes and the
 * exception it throws.
 */
package com.example.voiceagent

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DoubaoAsrClientTest {
    private val h = Harness()

    @Test
    fun definiteTextAccumulatesAcrossResponsesWithThePartialAfterIt() {
        // Unlimited capacity lets trySend queue both chunks and close the channel before the call
        // starts, so the client reads both and then sees the end.
        val pcm = Channel<ByteArray>(Channel.UNLIMITED)
        val partials = mutableListOf<String>()
        val definite = mutableListOf<Boolean>()
        pcm.trySend("一。".toByteArray())
        pcm.trySend("二".toByteArray())
        pcm.close()
        val text = runBlocking {
            DoubaoAsrClient.streamRecognize(pcm, { partials += it }, onDefinite = { definite += it })
        }
        // The returned text and each partial carry all the text so far, so the second partial
        // repeats the first chunk's definite text ahead of the new part.
        assertEquals("一。二", text)
        assertEquals(listOf("一。", "一。二"), partials)
        assertEquals(listOf(true, true), definite)
    }

    @Test
    fun errorFrameFailsTheRecognition() {
        // A key other than the one Harness's ASR server was built with. The channel is closed and
        // empty, so the error frame alone must end the call with an exception.
        DoubaoAsrClient.appKey = "someone-else"
        val pcm = Channel<ByteArray>().apply { close() }
        val e = assertThrows(Exception::class.java) { runBlocking { DoubaoAsrClient.streamRecognize(pcm, {}) } }
        assertTrue(e.message!!.startsWith("ASR err 45000001"))
    }
}
