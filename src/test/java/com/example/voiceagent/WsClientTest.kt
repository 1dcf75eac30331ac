/*
 * Runs WsClient first against a refused port and then against an OkHttp MockWebServer. It reads
 * the client's log, the replies it hands on, and the main looper's next scheduled task, which is
 * where a reconnect waits. Harness supplies the looper control.
 */
package com.example.voiceagent

import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WsClientTest {
    private val h = Harness()
    private val log = CopyOnWriteArrayList<String>()
    private val replies = CopyOnWriteArrayList<Pair<String, Boolean>>()
    private val ws = WsClient(OkHttpClient(), { log += it }, { t, tool -> replies += t to tool }, {})
    private val looper = shadowOf(Looper.getMainLooper())

    private fun failures() = log.count { it.startsWith("WS fail") }
    /**
     * Delay until the next main-looper task, that is, the pending reconnect. Both clocks stand
     * still between advances, so the value is exact.
     */
    private fun nextDelay() = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()

    @Test
    fun backoffDoublesToSixtySecondsResetsOnOpenAndStopsWithStop() {
        // Port 1 on localhost refuses, so each try fails and schedules the next. The delay starts
        // at 3 s and doubles: 3, 6, 12, 24, 48, then 96 is capped to 60 and held there.
        ServerConfig.wsUrl = "ws://127.0.0.1:1/ws"
        ws.start()
        for ((i, delay) in listOf(3_000L, 6_000, 12_000, 24_000, 48_000, 60_000, 60_000).withIndex()) {
            // nextDelay() > 0 also waits for the reconnect to be scheduled after the failure is
            // logged.
            h.waitFor("failure ${i + 1}") { failures() == i + 1 && nextDelay() > 0 }
            assertEquals(delay, nextDelay())
            h.advance(delay)
        }

        // The agent sends its messages and closes; the next outage starts again at 3 s.
        val server = MockWebServer()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // kind tool becomes a reply flagged true and plain tts text one flagged false. Bad
                // JSON and a status message produce only log lines.
                webSocket.send("""{"type":"tts","text":"工具结果","kind":"tool"}""")
                webSocket.send("""{"type":"tts","text":"普通文本"}""")
                webSocket.send("not json")
                webSocket.send("""{"type":"status"}""")
                webSocket.close(1000, "bye")
            }
        }))
        // The loop's last advance already started try 8, which fails below, so try 9, 60 s later,
        // is the first to reach this server.
        ServerConfig.wsUrl = server.url("/ws").toString()
        h.waitFor("failure 8") { failures() == 8 && nextDelay() > 0 }
        h.advance(60_000)
        h.waitFor("close") { log.any { it.startsWith("WS closed") } && nextDelay() > 0 }
        // A successful open resets the backoff, so the retry after the close is 3 s, not 60.
        assertEquals(3_000L, nextDelay())
        assertEquals(listOf("工具结果" to true, "普通文本" to false), replies)
        assertTrue(log.any { it.startsWith("WS parse fail") })
        assertTrue(log.contains("WS recv type=status"))

        // After stop, the 3 s retry must not fire. The checks below expect one open, still 8
        // failures, and nothing left on the looper.
        ws.stop()
        h.advance(3_000)
        assertEquals(1, log.count { it == "WS open" })
        assertTrue(looper.isIdle)
        assertEquals(8, failures())
    }

    @Test
    fun blankOrMalformedUrlIsNotRetried() {
        // Neither a blank URL nor one without a scheme is tried or retried; each logs and leaves
        // nothing scheduled.
        ServerConfig.wsUrl = ""
        ws.start()
        assertTrue(log.contains("WS URL 未配置，跳过连接"))
        ServerConfig.wsUrl = "agent.local/ws"
        ws.start()
        assertTrue(log.any { it.startsWith("WS 请求无效") })
        assertTrue(looper.isIdle)
    }
}
