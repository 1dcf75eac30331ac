/*
 * Exercises TtsController against Robolectric's TextToSpeech shadow, with Harness running the main
 * looper. Each speak's done callback must fire exactly once, whether the utterance is cut off,
 * stopped, or the engine fails.
 */
package com.example.voiceagent

import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class TtsControllerTest {
    private val h = Harness()
    private val log = CopyOnWriteArrayList<String>()
    private val tts = TtsController(h.app) { log += it }.apply { create(null) }

    init {
        // advance(0) runs the engine's pending init on the main looper; only then does the
        // controller report ready.
        h.advance(0)
        assertTrue(tts.isReady)
    }

    @Test
    fun speakNowReleasesThePreviousCallerOnce() {
        var first = 0
        var second = 0
        tts.speakNow("一") { first++ }
        tts.speakNow("二") { second++ }
        // The second speakNow cuts off the first, whose callback runs at once, before the looper
        // moves, and not again when it does.
        assertEquals(1, first)
        h.advance(0)
        assertEquals(1, first)
        assertEquals(1, second)
    }

    @Test
    fun speakIfIdleSkipsWhileBusy() {
        tts.speakNow("三")
        // Until the looper runs, the first utterance still counts as busy, so this text is
        // skipped; after advance(0) the next speakIfIdle plays.
        tts.speakIfIdle("四")
        assertTrue(log.any { it.startsWith("speakIfIdle skip") })
        h.advance(0)
        tts.speakIfIdle("五")
        assertEquals(listOf("三", "五"), h.spoken())
    }

    @Test
    fun stopAllRunsThePendingCallbackOnce() {
        var done = 0
        tts.speakNow("六") { done++ }
        // stopAll runs the pending callback; a second stopAll finds none left to run.
        tts.stopAll()
        h.advance(0)
        assertEquals(1, done)
        tts.stopAll()
        h.advance(0)
        assertEquals(1, done)
    }

    @Test
    fun failedSpeakRebuildsTheEngineAndStillCallsBack() {
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // A shut-down engine makes the next speak fail. The callback still runs synchronously and
        // a new engine is created, which is ready only after the looper runs its init.
        engine.shutdown()
        var done = 0
        tts.speakNow("七") { done++ }
        assertEquals(1, done)
        assertTrue(log.any { it.startsWith("speakNow FAILED") })
        assertNotSame(engine, ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertFalse(tts.isReady)
        h.advance(0)
        assertTrue(tts.isReady)
    }
}
