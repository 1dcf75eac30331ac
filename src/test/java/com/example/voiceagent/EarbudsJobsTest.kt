/*
 * Drives the whole service through Harness, with the earbuds object playing the device over a
 * paired Bluetooth link. Tests read the service's log, the spoken TTS text and the frames written
 * back to the earbuds. They move the paused main-looper clock with advance to fire timed steps
 * such as retries and end-of-speech checks. Every test but one starts the service through Harness
 * and has it destroyed in tearDown; driverStartedAgainAfterADroppedLinkConnectsAgain runs the SPP
 * driver on its own.
 */
package com.example.voiceagent

import android.bluetooth.BluetoothDevice
import android.content.Intent
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EarbudsJobsTest {
    private val h = Harness()

    @After fun tearDown() = h.stop()

    /**
     * The greeting is spoken once on the first connection, so a count of two proves a second
     * connect.
     */
    private fun connectedAndGreetedAgain(svc: VoiceAgentService) {
        h.waitFor("connected again") { svc.dora.isConnected }
        h.waitFor("greeted again") { h.spoken().count { it == "耳机已连接" } == 2 }
    }

    /**
     * The earbuds report each frame they read as a line of text. Lines starting with this sid/cid
     * pair are the ones these tests take as the end of a turn.
     */
    private fun heardStopConversationMode() = h.heard.any { it.startsWith("earbuds ← sid=43 cid=180") }

    @Test
    fun earbudsFoundByA2dpPollingAreConnectedAndGreeted() {
        val svc = h.connect()
        // The log line shows the earbuds were found by the A2DP poll.
        assertTrue(h.logged("A2DP 查询: 发现 FreeClip"))
        assertEquals("已连接 ✓", svc.dora.status)
        h.waitFor("greeting") { "耳机已连接" in h.spoken() }
        h.waitFor("handshake") { h.heard.any { it.startsWith("earbuds ← sid=1 cid=2") } }
        // Turning the earbuds setting off drops the link before the call returns, as the next line
        // checks without waiting. Turning it back on must connect and greet again.
        svc.dora.setUseFreeClip(false)
        assertFalse(svc.dora.isConnected)
        svc.dora.setUseFreeClip(true)
        connectedAndGreetedAgain(svc)
    }

    @Test
    fun pressSayReleaseTurnReachesTheAgent() {
        h.connect()
        h.earbuds.press()
        h.earbuds.say("今天天气怎么样？")
        h.waitFor("ASR text") { h.logged("ASR partial: 今天天气怎么样？") }
        // Real time, not advance(), because a release right after a press is ignored (see
        // conversationWindowAndWakeRules), so the press has to last.
        Thread.sleep(1_600)
        h.earbuds.release()
        h.waitFor("POST to the agent") { h.agent.received == listOf("今天天气怎么样？") }
        h.waitFor("reply spoken") { "你说的是：今天天气怎么样？" in h.spoken() }
        h.waitFor("stop-conversation-mode") { heardStopConversationMode() }
    }

    @Test
    fun wakeTurnEndsWithTheSessionsOwnStop() {
        h.connect()
        h.earbuds.wake("小皮", 0.9f)
        h.earbuds.say("明天会下雨吗？")
        h.waitFor("definite text") { h.logged("ASR definite") }
        // With definite text in, 2 s on the looper clock lets the end-of-speech check end the turn
        // by itself, with no release.
        h.advance(2_000)
        h.waitFor("POST to the agent") { h.agent.received == listOf("明天会下雨吗？") }
        assertTrue(h.logged("判停: definite"))
        h.waitFor("stop-conversation-mode") { heardStopConversationMode() }
    }

    @Test
    fun wornFrameChangesTheWornState() {
        val svc = h.connect()
        h.earbuds.worn(false)
        h.waitFor("not worn") { !svc.worn }
        h.earbuds.worn(true)
        h.waitFor("worn") { svc.worn }
    }

    @Test
    fun fiveFailedTriesGoBackToPolling() {
        h.earbuds.pair()
        // Every connect attempt fails, so the driver works through all five tries.
        h.earbuds.refuseConnects(IOException("channel busy"))
        val svc = h.useFreeClip(true).startService()
        for (n in 1..5) {
            h.waitFor("failure $n") { h.logs().count { it.startsWith("DORA SPP 失败") } >= n }
            if (n < 5) {
                assertEquals("SPP 重试($n/5)", svc.dora.status)
                // Each retry falls due within 5 s of looper time; after the fifth failure there is
                // no retry.
                h.advance(5_000)
            }
        }
        assertTrue(h.logged("回到 A2DP 轮询"))
        // One poll from service start, and one after giving up on SPP.
        assertEquals(2, h.logs().count { it.startsWith("A2DP 轮询启动") })
        h.waitFor("notice spoken") { "耳机连接失败" in h.spoken() }
    }

    @Test
    fun aclDisconnectStopsTheDriverAndAclConnectReconnects() {
        val svc = h.connect()
        // Dropping the ACL link stops the driver and resets the status. Coming back near must be
        // followed by a reconnect within 2 s of looper time.
        h.earbuds.away()
        h.waitFor("ACL disconnected") { h.logged("ACL disconnected: FreeClip") }
        assertFalse(svc.dora.isConnected)
        assertEquals("未连接", svc.dora.status)
        h.earbuds.near()
        h.waitFor("ACL connected") { h.logged("ACL connected: FreeClip") }
        h.advance(2_000)
        connectedAndGreetedAgain(svc)
    }

    @Test
    fun malformedApiUrlStillEndsTheTurn() {
        h.connect()
        // Without a scheme the request to the agent can't be built; the turn must still reach its
        // end.
        ServerConfig.apiUrl = "agent.local/api"
        h.earbuds.wake("小皮", 0.9f)
        h.earbuds.say("明天会下雨吗？")
        h.waitFor("definite text") { h.logged("ASR definite") }
        h.advance(2_000)
        h.waitFor("turn ended") { h.logged("收尾完成") }
        assertTrue(h.logged("API 请求无效"))
    }

    @Test
    fun manualConnectWithoutPairedEarbudsFailsAndRetries() {
        val svc = h.useFreeClip(true).startService()
        // No pair() call, so the manual start finds no earbuds and counts its first failure.
        svc.dora.startManual()
        h.waitFor("first failure") { h.logged("DORA SPP 失败 1/5") }
        assertEquals("SPP 重试(1/5)", svc.dora.status)
    }

    @Test
    fun connectBroadcastsJustBeforeShutdownStartNoDriver() {
        h.connect()
        h.earbuds.away()
        h.waitFor("ACL disconnected") { h.logged("ACL disconnected: FreeClip") }
        h.earbuds.near()
        h.app.sendBroadcast(Intent("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
            .putExtra(BluetoothDevice.EXTRA_DEVICE, h.earbuds.device)
            .putExtra("android.bluetooth.profile.extra.STATE", 2))
        h.waitFor("both broadcasts") { h.logged("ACL connected: FreeClip") && h.logged("A2DP state=2") }
        // Both broadcasts arrive just before the service is destroyed. This count must not grow
        // over the next 3 s of looper time, so nothing they scheduled may try to connect after
        // stop.
        val tries = h.logs().count { it.startsWith("DORA SPP 尝试") }
        h.stop()
        h.advance(3_000)
        assertEquals(tries, h.logs().count { it.startsWith("DORA SPP 尝试") })
    }

    @Test
    fun driverStartedAgainAfterADroppedLinkConnectsAgain() {
        h.earbuds.pair()
        val connected = AtomicInteger()
        val dropped = AtomicInteger()
        // The driver runs without the service; its callbacks only count connects and drops.
        val driver = DoraSppDriver({})
        driver.setOnConnected { connected.incrementAndGet() }
        driver.setOnDisconnected { dropped.incrementAndGet() }
        driver.start()
        h.waitFor("connected") { connected.get() == 1 }
        h.earbuds.away()
        h.waitFor("link dropped") { dropped.get() == 1 }
        h.earbuds.near()
        // A second start() on the same driver, after its link dropped, must connect again.
        driver.start()
        h.waitFor("connected again") { connected.get() == 2 }
        driver.stop()
    }

    @Test
    fun conversationWindowAndWakeRules() {
        h.connect()
        h.earbuds.press()
        h.waitFor("voice start") { h.logged("start trigger=press") }
        h.earbuds.release()
        // This release comes at once after the press, with no sleep as in
        // pressSayReleaseTurnReachesTheAgent, so it is ignored.
        h.waitFor("short release ignored") { h.logged("release 忽略") }
        h.earbuds.press()
        // While the conversation window is open, a second press and a wake, even one scoring 0.9,
        // start nothing.
        h.waitFor("second press ignored") { h.logged("press 忽略") }
        h.earbuds.wake("小皮", 0.9f)
        h.waitFor("wake ignored") { h.logged("wake 忽略(对话窗口") }
        h.earbuds.end()
        h.waitFor("pipeline stopped") { h.logged("收尾完成") }
        // Cleared so the check below sees only what the rejected wake sends.
        h.heard.clear()
        // A 0.5 score is rejected and sends the stop-conversation-mode frame. The count below
        // confirms that only the first press started a session.
        h.earbuds.wake("小皮", 0.5f)
        h.waitFor("wake rejected") { h.logged("stopConversationMode(reject-wake)") }
        h.waitFor("stop-conversation-mode") { heardStopConversationMode() }
        assertEquals(1, h.logs().count { it.startsWith("start trigger=") })
    }
}
