// Stand-in for the streaming ASR service: a loopback WebSocket server (okhttp's mockwebserver)
// speaking DoubaoAsrClient's binary protocol. It checks the app key and access key headers (an
// error frame if they differ from its own). It has no speech model: it reads the PCM bytes it
// receives as UTF-8 text; each sentence ended by 。！？.!? becomes a definite utterance, sent once,
// the rest a partial one, and the last audio frame makes everything definite and final.
package com.example.voiceagent.stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

class FakeAsrServer(val appKey: String, val accessKey: String) {
    private val server = MockWebServer()

    val url: String get() = "ws://127.0.0.1:${server.port}/api/v3/sauc/bigmodel"

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val authorised = request.getHeader("X-Api-App-Key") == appKey &&
                    request.getHeader("X-Api-Access-Key") == accessKey
                return MockResponse().withWebSocketUpgrade(Session(authorised))
            }
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }

    fun shutdown() = server.shutdown()

    private class Session(private val authorised: Boolean) : WebSocketListener() {
        private val pcm = ByteArrayOutputStream()
        /** Characters already sent as definite. */
        private var confirmed = 0
        private var lastPartial = ""

        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            if (!authorised) webSocket.send(errorFrame(45000001, "invalid app key or access key").toByteString())
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (!authorised) return
            val b = bytes.toByteArray()
            val type = (b[1].toInt() ushr 4) and 0x0F
            val flags = b[1].toInt() and 0x0F
            if (type != 0x2) return  // the full client request carries no audio
            val size = ByteBuffer.wrap(b, 8, 4).int
            pcm.write(gunzip(b.copyOfRange(12, 12 + size)))
            val last = flags == 0x3
            val text = String(pcm.toByteArray(), Charsets.UTF_8).trimEnd('\uFFFD')
            val end = if (last) text.length else text.indexOfLast { it in "。！？.!?" } + 1
            val definite = text.substring(confirmed, maxOf(confirmed, end))
            val partial = if (last) "" else text.substring(maxOf(confirmed, end))
            if (!last && definite.isEmpty() && partial == lastPartial) return
            confirmed = maxOf(confirmed, end)
            lastPartial = partial
            val utterances = JSONArray()
            for (s in Regex("[^。！？.!?]+[。！？.!?]*").findAll(definite)) utterances.put(utterance(s.value, true))
            if (partial.isNotEmpty()) utterances.put(utterance(partial, false))
            val json = JSONObject().put("result", JSONObject().put("text", text).put("utterances", utterances))
            webSocket.send(responseFrame(json.toString(), last).toByteString())
        }

        private fun utterance(text: String, definite: Boolean) =
            JSONObject().put("text", text).put("definite", definite).put("start_time", 0).put("end_time", 1000)
    }
}

private fun responseFrame(json: String, last: Boolean): ByteArray {
    val payload = gzip(json.toByteArray(Charsets.UTF_8))
    return ByteBuffer.allocate(12 + payload.size)
        .put(0x11).put((0x90 or if (last) 0x3 else 0x1).toByte()).put(0x11).put(0)
        .putInt(if (last) -1 else 1).putInt(payload.size).put(payload).array()
}

private fun errorFrame(code: Int, message: String): ByteArray {
    val payload = message.toByteArray(Charsets.UTF_8)
    return ByteBuffer.allocate(12 + payload.size)
        .put(0x11).put(0xF0.toByte()).put(0x10).put(0)
        .putInt(code).putInt(payload.size).put(payload).array()
}

private fun gzip(data: ByteArray): ByteArray =
    ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(data) } }.toByteArray()

private fun gunzip(data: ByteArray): ByteArray = GZIPInputStream(data.inputStream()).use { it.readBytes() }
