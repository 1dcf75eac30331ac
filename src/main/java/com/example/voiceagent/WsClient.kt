/*
 * Keeps one WebSocket open to the URL from ServerConfig and passes incoming tts messages to onTts,
 * with a flag that separates tool results from plain text. start() clears the stopped flag and
 * connects. Every close or failure reports the disconnected state and schedules another connect()
 * on the main handler with a doubling delay, which onOpen resets. stop() sets the stopped flag,
 * which makes both scheduleReconnect and any pending connect() return, and then closes the socket.
 */
package com.example.voiceagent

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * 常驻 WebSocket 客户端：
 *  - 入站：服务端 `{"type":"tts","text":"...","kind":"tool"}` → 通过 `onTts` 回调抛出。
 *    `kind` 为 "tool" 时视为工具结果，其他值按普通文本处理。
 *  - 指数退避重连：3s → 6s → 12s … cap 60s。
 *
 * 线程模型：
 *  - 重连经 main handler postDelayed 触发。
 *  - OkHttp 回调本身跑在它内部的线程池上，我们不做额外加锁；`onTts` 回调也是这样，由调用方
 *    决定要不要 `mainHandler.post`。
 */
class WsClient(
    private val http: OkHttpClient,
    private val log: (String) -> Unit,
    private val onTts: (text: String, isTool: Boolean) -> Unit,
    private val onStateChanged: (Boolean) -> Unit
) {
    private var ws: WebSocket? = null
    @Volatile var isConnected = false
        private set
    /**
     * Delay before the next reconnect; it doubles after each scheduled attempt and returns to 3000
     * ms on open.
     */
    private var reconnectDelayMs = 3000L
    private val main = Handler(Looper.getMainLooper())
    /**
     * Checked by connect() and scheduleReconnect(), so reconnects already posted before stop()
     * become no-ops.
     */
    @Volatile private var stopped = false

    fun start() {
        stopped = false
        connect()
    }

    /** Service 销毁时调用。停止重连并关闭 WS。 */
    fun stop() {
        stopped = true
        try { ws?.close(1000, "service destroy") } catch (_: Exception) {}
        ws = null
    }

    // ---- Internals ---------------------------------------------------------

    private fun connect() {
        if (stopped) return
        val url = ServerConfig.wsUrl
        // A blank URL ends the attempts without scheduling a retry.
        if (url.isBlank()) {
            log("WS URL 未配置，跳过连接"); return
        }
        // A malformed URL or auth header also ends the attempts, logged, instead of throwing.
        val req = try {
            Request.Builder().url(url)
                .addHeader(ServerConfig.authHeaderName, ServerConfig.authHeaderValue)
                .build()
        } catch (e: IllegalArgumentException) {
            log("WS 请求无效，跳过连接: ${e.message}"); return
        }
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                log("WS open")
                isConnected = true
                reconnectDelayMs = 3000L
                onStateChanged(true)
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val obj = JSONObject(text)
                    // A message without a type yields an empty string and falls to the else
                    // branch; invalid JSON is logged and dropped.
                    when (obj.optString("type")) {
                        "tts" -> {
                            val t = obj.optString("text")
                            val kind = obj.optString("kind")
                            // Any kind other than tool, including a missing one, is passed on as
                            // plain text.
                            val isTool = kind == "tool"
                            log("WS recv tts kind=${if (isTool) "tool" else "text"} len=${t.length}")
                            onTts(t, isTool)
                        }
                        else -> log("WS recv type=${obj.optString("type")}")
                    }
                } catch (e: Exception) { log("WS parse fail: ${e.message}") }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close, so onClosed follows and schedules the reconnect.
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                log("WS closed code=$code reason=$reason")
                isConnected = false
                onStateChanged(false)
                scheduleReconnect()
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                log("WS fail: ${t.message}")
                isConnected = false
                onStateChanged(false)
                scheduleReconnect()
            }
        })
    }

    /** 指数退避重连：每次 ×2，封顶 60s。stopped 后不再重连。 */
    private fun scheduleReconnect() {
        if (stopped) return
        val delay = reconnectDelayMs
        // The current value is used now and double is stored, so delays run 3, 6, 12, 24 and 48 s,
        // then stay at 60 s once 96 s is capped.
        reconnectDelayMs = (reconnectDelayMs * 2).coerceAtMost(60_000L)
        main.postDelayed({ connect() }, delay)
    }
}
