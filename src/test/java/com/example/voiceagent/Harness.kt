/*
 * Builds each test's world. The constructor starts the agent and ASR servers, resets two
 * ServerConfig fields and saves the servers' settings through useServers. startService creates the
 * service on Robolectric's paused main looper. Tests then run the looper with waitFor or advance,
 * and read the effects from the VoiceAgent log tag, the last TTS engine's spoken text and what the
 * earbuds heard.
 */
package com.example.voiceagent

import android.content.Context
import android.os.Looper
import com.example.voiceagent.stubs.FakeAgentServer
import com.example.voiceagent.stubs.FakeAsrServer
import com.example.voiceagent.stubs.FakeEarbuds
import com.example.voiceagent.stubs.useServers
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech

/** Settings, stand-ins and the service, joined as the app joins them. */
class Harness {
    val app = RuntimeEnvironment.getApplication()!!
    val agent = FakeAgentServer("Authorization", "Bearer test").apply { start() }
    val asr = FakeAsrServer("asr-app", "asr-key").apply { start() }
    /** What the earbuds read from the phone. */
    val heard = CopyOnWriteArrayList<String>()
    val earbuds = FakeEarbuds { heard += it }
    private var controller: ServiceController<VoiceAgentService>? = null
    /**
     * Throws until startService has run, and again after stop.
     */
    val service: VoiceAgentService get() = controller!!.get()

    init {
        // ServerConfig outlives a test; these two go back to their defaults.
        ServerConfig.connectMsg = "耳机已连接"
        ServerConfig.speakReply = true
        useServers(app, agent, asr)
    }

    fun useFreeClip(on: Boolean) = apply {
        // commit() writes synchronously, so a service created afterwards reads the new value.
        app.getSharedPreferences("voice_agent", Context.MODE_PRIVATE).edit().putBoolean("use_freeclip_2", on).commit()
    }

    fun startService(): VoiceAgentService {
        // Only onCreate runs; no start command is delivered.
        controller = Robolectric.buildService(VoiceAgentService::class.java).create()
        return service
    }

    fun stop() {
        // Tolerates a null controller, so tearDown also works after a test that never started the
        // service or already stopped it.
        controller?.destroy()
        controller = null
    }

    /** Runs the main looper (its clock stands still) until [cond] holds. */
    fun waitFor(what: String, timeoutMs: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            // The deadline is wall time, so it holds however far advance has moved the looper
            // clock.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // idle() runs only tasks already due; the short sleep gives background threads time to
            // post more between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Moves the main looper's clock on, running what falls due. */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun logs(): List<String> = ShadowLog.getLogsForTag("VoiceAgent").map { it.msg }
    fun logged(part: String) = logs().any { part in it }
    /**
     * Only the most recently created engine is read, so text spoken before an engine is rebuilt is
     * not counted.
     */
    fun spoken(): List<String> =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList } ?: emptyList()

    /**
     * Pairs the earbuds, enables them in settings, starts the service and blocks until the SPP
     * link is up.
     */
    fun connect(): VoiceAgentService {
        earbuds.pair()
        useFreeClip(true)
        val svc = startService()
        waitFor("SPP connection") { svc.dora.isConnected }
        return svc
    }
}
