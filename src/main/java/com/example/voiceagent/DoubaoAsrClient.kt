/*
 * Streams 16 kHz mono 16-bit PCM to a speech-recognition WebSocket service and returns the
 * recognized text. streamRecognize opens the socket and launches a sender coroutine. The sender
 * writes one gzipped JSON setup frame, one gzipped audio frame per channel chunk, and then an
 * empty closing frame with a negated sequence number. assembleFrame builds outgoing frames behind
 * a 12-byte header, and parseServerFrame turns server frames into ServerFrame values, whose
 * definite texts the listener accumulates across responses. The listener callbacks and the sender
 * all report into one conflated result channel, and the first value received there ends the call
 * and closes the socket.
 */
package com.example.voiceagent

import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * 豆包流式语音识别客户端：
 *  - 自定义二进制协议（4 字节 header + seq + size + gzip 包体）
 *  - WebSocket 端点：wss://openspeech.bytedance.com/api/v3/sauc/bigmodel
 *  - 请求头：X-Api-App-Key / X-Api-Access-Key / X-Api-Resource-Id / X-Api-Request-Id
 *
 * 发送序列：
 *   1. full client request (gzipped JSON)，seq 正数
 *   2. N 个 audio only request，seq 继续自增
 *   3. 最后一个 audio only frame，flags = 0b11（NEG_WITH_SEQ），负 seq
 *
 * 服务端 partial/final 通过 full server response 返回；热词表通过
 * "corpus" 字段透传，ITN/标点默认启用。
 */
object DoubaoAsrClient {

    private const val TAG = "DoubaoAsr"

    /** App Key，对应请求头 `X-Api-App-Key` */
    @Volatile var appKey: String = ""
    /** Access Key，对应请求头 `X-Api-Access-Key` */
    @Volatile var accessKey: String = ""
    /** WebSocket 端点 */
    @Volatile var endpoint: String = "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel"
    /**
     * Sent as the X-Api-Resource-Id header on every connection.
     */
    private const val RESOURCE_ID = "volc.bigasr.sauc.duration"
    /**
     * Goes into the user.uid field of the setup JSON.
     */
    private const val USER_UID = "sample_user"

    // -------- header byte1 高 4 位：消息类型 --------
    private const val MT_FULL_CLIENT = 0x1
    private const val MT_AUDIO_ONLY = 0x2
    private const val MT_FULL_SERVER = 0x9
    /**
     * A frame of this type carries an error code where other frames carry a sequence number, and
     * parseServerFrame turns it into a failed result.
     */
    private const val MT_SERVER_ERROR = 0xF

    // -------- header byte1 低 4 位：消息 flags --------
    private const val FLAG_POS_SEQ = 0x1
    /**
     * Marks the closing audio frame, whose sequence field is still present but negative; a server
     * frame with this flag is reported as isLast.
     */
    private const val FLAG_NEG_WITH_SEQ = 0x3

    // -------- header byte2 高 4 位：序列化方式 --------
    private const val SER_RAW = 0x0
    private const val SER_JSON = 0x1

    // -------- header byte2 低 4 位：压缩方式 --------
    private const val COMP_GZIP = 0x1

    /**
     * Shared by every call. A read timeout of 0 disables OkHttp's read timeout, so long silent
     * stretches do not end the stream, while a ping every 15 seconds keeps the connection alive.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build()

    /**
     * 流式识别：从 [pcmChunks] 持续读 PCM16，发给服务端，回调 [onPartial] 给出
     * 当前识别文本。channel 关闭后会发最后一帧负 seq，等终态返回
     * 后正常关闭 WS。
     *
     * 连接正常关闭时返回 [onPartial] 给出的最后一句文本；出错时抛出异常。
     */
    suspend fun streamRecognize(
        pcmChunks: ReceiveChannel<ByteArray>,
        onPartial: (String) -> Unit,
        onServerJson: ((String) -> Unit)? = null,
        onDefinite: ((postVad: Boolean) -> Unit)? = null,
    ): String = coroutineScope {
        // Conflated, so trySend from the listener threads or the sender never suspends; only the
        // newest unreceived result is kept, and the first receive decides the outcome.
        val resultChan = Channel<Result<String>>(Channel.CONFLATED)
        // A fresh random request id is generated for each call; the key fields are read here, so
        // changes to them apply to the next call.
        val req = Request.Builder()
            .url(endpoint)
            .header("X-Api-App-Key", appKey)
            .header("X-Api-Access-Key", accessKey)
            .header("X-Api-Resource-Id", RESOURCE_ID)
            .header("X-Api-Request-Id", UUID.randomUUID().toString())
            .build()

        // lastFull is the last text handed to onPartial and is what a normal finish returns;
        // confirmedText grows by each non-empty definite utterance across responses.
        var lastFull = ""
        var confirmedText = ""
        val ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i(TAG, "WS open, x-tt-logid=${response.header("X-Tt-Logid")}")
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                try {
                    // A null parse means the frame is too short, is not a full server response, or
                    // lacks a size field, and such frames are ignored.
                    val parsed = parseServerFrame(bytes.toByteArray(), onServerJson) ?: return
                    // Server error frames fail the call with the code and the decoded message.
                    if (parsed.errorCode != 0) {
                        resultChan.trySend(
                            Result.failure(
                                Exception("ASR err ${parsed.errorCode}: ${parsed.errorMsg}"),
                            ),
                        )
                        return
                    }
                    // 把本次新增的 definite utterance 累加进 confirmedText，
                    // 跟 partialText 拼出全文，整段作为最新结果抛给上层。
                    var hadConfirmed = false
                    for (t in parsed.confirmedTexts) {
                        if (t.isEmpty()) continue
                        hadConfirmed = true
                        confirmedText += t
                    }
                    // Example: confirmedText "hello " plus partial "wor" gives "hello wor", and a
                    // later response with definite "world" and no partial gives "hello world".
                    val full = confirmedText + parsed.partialText
                    // Skipping empty or unchanged text keeps onPartial from firing for responses
                    // that add nothing.
                    if (full.isNotEmpty() && full != lastFull) {
                        lastFull = full
                        onPartial(full)
                    }
                    // 本次响应里至少有一段非空 definite utterance 时通知上层；
                    // 参数表示本次响应是否不含未确认的中间结果（partialText 为空）。
                    if (hadConfirmed && onDefinite != null) {
                        onDefinite(parsed.partialText.isEmpty())
                    }
                    // The server's final frame ends the wait successfully with the accumulated
                    // text.
                    if (parsed.isLast) {
                        resultChan.trySend(Result.success(lastFull))
                    }
                } catch (e: Exception) {
                    // Decompression or JSON errors fail the whole call rather than being skipped.
                    resultChan.trySend(Result.failure(e))
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // The protocol is binary, so text frames are only logged.
                Log.w(TAG, "unexpected text frame: $text")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "WS failure: ${t.message} resp=${response?.code}")
                resultChan.trySend(Result.failure(t))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the server's close lets onClosed follow.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "WS closed $code $reason")
                // A close with no earlier result returns whatever text has been gathered, which
                // may be empty.
                resultChan.trySend(Result.success(lastFull))
            }
        })

        // 发送协程
        val sendJob = launch(Dispatchers.IO) {
            // Sequence numbers are 1 for the setup frame and 2 through N+1 for N audio chunks, and
            // the closing frame carries -(N+2); for example, three chunks give 1, 2, 3, 4 and then
            // -5.
            try {
                var seq = 1
                // 1) full client request
                ws.send(buildFullClientRequest(seq).toByteString())
                seq++
                // 2) audio chunks
                for (chunk in pcmChunks) {
                    // The loop ends only when the producer closes pcmChunks, so an unclosed
                    // channel keeps the session open.
                    ws.send(buildAudioFrame(chunk, seq, last = false).toByteString())
                    seq++
                }
                // 3) last frame with negative seq
                ws.send(buildAudioFrame(ByteArray(0), -seq, last = true).toByteString())
            } catch (e: Exception) {
                Log.w(TAG, "send loop err: ${e.message}")
                resultChan.trySend(Result.failure(e))
            }
        }

        try {
            // Suspends until the first result arrives, and getOrThrow rethrows a failure to the
            // caller.
            resultChan.receive().getOrThrow()
        } finally {
            // Runs on every exit, including cancellation of the caller, so the sender stops and
            // the socket is closed.
            sendJob.cancel()
            ws.close(1000, "done")
        }
    }

    // -------------------- 协议打包 --------------------
    private fun buildFullClientRequest(seq: Int): ByteArray {
        // The audio block must match what the producer writes into pcmChunks: raw 16 kHz, 16-bit,
        // single-channel PCM. The corpus object passes the boosting table id through to the
        // server.
        val payloadJson = JSONObject()
            .put("user", JSONObject().put("uid", USER_UID))
            .put("audio", JSONObject()
                .put("format", "pcm")
                .put("rate", 16000)
                .put("bits", 16)
                .put("channel", 1)
                .put("codec", "raw"))
            .put("request", JSONObject()
                .put("model_name", "bigmodel")
                .put("result_type", "single")
                .put("enable_punc", true)
                .put("enable_itn", true)
                .put("enable_nonstream", true)
                .put("enable_speaker_info", true)
                .put("ssd_version", "200")
                .put("enable_gender_detection", true)
                .put(
                "corpus", JSONObject()
                    .put("boosting_table_id", "YOUR_BOOSTING_TABLE_ID")
                ) )

        val compressed = gzip(payloadJson.toString().toByteArray(Charsets.UTF_8))
        return assembleFrame(
            msgType = MT_FULL_CLIENT,
            flags = FLAG_POS_SEQ,
            serialization = SER_JSON,
            compression = COMP_GZIP,
            sequence = seq,
            payload = compressed,
        )
    }

    private fun buildAudioFrame(audio: ByteArray, seq: Int, last: Boolean): ByteArray {
        // The empty closing payload is gzipped too, so its size field holds the length of a gzip
        // stream rather than zero.
        val compressed = gzip(audio)
        val flags = if (last) FLAG_NEG_WITH_SEQ else FLAG_POS_SEQ
        return assembleFrame(
            msgType = MT_AUDIO_ONLY,
            flags = flags,
            serialization = SER_RAW,
            compression = COMP_GZIP,
            sequence = seq,
            payload = compressed,
        )
    }

    private fun assembleFrame(
        msgType: Int, flags: Int,
        serialization: Int, compression: Int,
        sequence: Int,
        payload: ByteArray,
    ): ByteArray {
        // The 12 bytes before the payload are: version and header size in 4-byte units, type and
        // flags, serialization and compression, a reserved byte, then the big-endian sequence and
        // payload length. For example, an audio frame starts 0x11 0x21 0x01 0x00.
        val buf = ByteBuffer.allocate(12 + payload.size).order(ByteOrder.BIG_ENDIAN)
        buf.put(((0x1 shl 4) or 1).toByte()) // version=1, header=1 (4B 单位)
        buf.put(((msgType shl 4) or flags).toByte())
        buf.put(((serialization shl 4) or compression).toByte())
        buf.put(0x00.toByte())                     // reserved
        buf.putInt(sequence)                       // 4B
        buf.putInt(payload.size)                   // 4B
        buf.put(payload)
        return buf.array()
    }

    /**
     * 一个服务端响应包的解析结果：
     *  - [confirmedTexts]：本次响应内 definite == true 的所有 utterance 的 text，
     *                      有序；调用方负责跨响应的累积。
     *  - [partialText]：其它 utterance（definite == false）拼成的中间结果。
     */
    private data class ServerFrame(
        val confirmedTexts: List<String>,
        val partialText: String,
        val isLast: Boolean,
        val errorCode: Int,
        val errorMsg: String = "",
    )

    private fun parseServerFrame(
        bytes: ByteArray,
        onServerJson: ((String) -> Unit)? = null,
    ): ServerFrame? {
        if (bytes.size < 4) return null
        val byte0 = bytes[0].toInt() and 0xFF
        /**
         * The low nibble counts 4-byte units, so a first byte of 0x11 puts the next field at
         * offset 4.
         */
        val headerSize = (byte0 and 0x0F) * 4
        val byte1 = bytes[1].toInt() and 0xFF
        val msgType = (byte1 ushr 4) and 0x0F
        val flags = byte1 and 0x0F
        val byte2 = bytes[2].toInt() and 0xFF
        val compression = byte2 and 0x0F
        var offset = headerSize

        /**
         * An error frame has no sequence field: a 4-byte code, a 4-byte length, and then the
         * message.
         */
        if (msgType == MT_SERVER_ERROR) {
            val errCode = readInt(bytes, offset); offset += 4
            val payloadLen = readInt(bytes, offset); offset += 4
            val payload = bytes.copyOfRange(offset, offset + payloadLen)
            val raw = if (compression == COMP_GZIP && payload.isNotEmpty()) gunzip(payload) else payload
            return ServerFrame(emptyList(), "", isLast = true, errorCode = errCode,
                errorMsg = String(raw, Charsets.UTF_8))
        }
        if (msgType != MT_FULL_SERVER) return null

        // sequence 字段：POS_SEQ / NEG_WITH_SEQ 才存在
        when (flags) {
            // The sequence is skipped, not read; the last-frame decision rests on the flags alone.
            FLAG_POS_SEQ, FLAG_NEG_WITH_SEQ -> offset += 4
            else -> {}
        }
        if (offset + 4 > bytes.size) return null
        val payloadLen = readInt(bytes, offset); offset += 4
        /**
         * An empty payload yields no text but can still mark the end of the session.
         */
        if (payloadLen == 0) return ServerFrame(emptyList(), "", isLast = flags == FLAG_NEG_WITH_SEQ, errorCode = 0)
        var payload = bytes.copyOfRange(offset, offset + payloadLen)
        if (compression == COMP_GZIP) payload = gunzip(payload)

        val jsonStr = String(payload, Charsets.UTF_8)
        Log.d(TAG, "server json: $jsonStr")
        onServerJson?.invoke(jsonStr)
        val obj = JSONObject(jsonStr)
        val result = obj.optJSONObject("result")
        /**
         * A missing result or utterances field yields an empty frame instead of an error.
         */
        val utteranceArr = result?.optJSONArray("utterances")

        // 按 definite 把 utterance 分成已确认段和中间结果段，均保持原顺序。
        val confirmedTexts = mutableListOf<String>()
        val partialParts = mutableListOf<String>()
        if (utteranceArr != null) {
            for (i in 0 until utteranceArr.length()) {
                val u = utteranceArr.optJSONObject(i) ?: continue
                val txt = u.optString("text", "")
                // 跳过空文本和 end_time == -1 的段；不去重。
                if (txt.isEmpty() || u.optInt("end_time", -1) == -1) continue
                if (u.optBoolean("definite", false)) confirmedTexts += txt
                else partialParts += txt
            }
        }
        return ServerFrame(
            confirmedTexts = confirmedTexts,
            partialText = partialParts.joinToString(""),
            isLast = flags == FLAG_NEG_WITH_SEQ,
            errorCode = 0,
        )
    }

    /**
     * Reads a big-endian int, matching the order ByteBuffer.putInt uses in assembleFrame.
     */
    private fun readInt(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xFF) shl 24) or
        ((b[off + 1].toInt() and 0xFF) shl 16) or
        ((b[off + 2].toInt() and 0xFF) shl 8) or
        (b[off + 3].toInt() and 0xFF)

    // -------------------- gzip --------------------
    private fun gzip(data: ByteArray): ByteArray {
        val baos = ByteArrayOutputStream()
        // use closes the gzip stream, which writes its trailer, before the bytes are taken;
        // reading them inside the block would return an incomplete stream.
        GZIPOutputStream(baos).use { it.write(data) }
        return baos.toByteArray()
    }

    /**
     * Reads the whole decompressed stream into memory.
     */
    private fun gunzip(data: ByteArray): ByteArray =
        GZIPInputStream(data.inputStream()).use { it.readBytes() }
}
