// Stand-in for the agent server: a loopback server (okhttp's mockwebserver) with the resident
// WebSocket (auth header checked) and the API: a POST {"text": …} is answered 200 and produces a
// tts message built from that text on every open socket.
package com.example.voiceagent.stubs

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class FakeAgentServer(val authHeaderName: String, val authHeaderValue: String) {
    private val server = MockWebServer()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    /** Texts received on the API, in order. */
    val received = CopyOnWriteArrayList<String>()

    val wsUrl: String get() = "ws://127.0.0.1:${server.port}/ws"
    val apiUrl: String get() = "http://127.0.0.1:${server.port}/api/text"
    val openSockets: Int get() = sockets.size

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.getHeader(authHeaderName) != authHeaderValue) return MockResponse().setResponseCode(401)
                return when (request.path) {
                    "/ws" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { sockets += webSocket }
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            sockets -= webSocket
                            webSocket.close(1000, null)
                        }
                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
                            sockets -= webSocket
                        }
                    })
                    "/api/text" -> {
                        val text = JSONObject(request.body.readUtf8()).getString("text")
                        received += text
                        push("text", "你说的是：$text")
                        MockResponse().setResponseCode(200).setBody("{}")
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Sends a tts message to every open socket. */
    fun push(kind: String, text: String) {
        val msg = JSONObject().put("type", "tts").put("text", text).put("kind", kind).toString()
        for (s in sockets) s.send(msg)
    }

    fun shutdown() = server.shutdown()
}
