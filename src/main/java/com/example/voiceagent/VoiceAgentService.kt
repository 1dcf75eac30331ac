/*
 * Builds the app's long-lived parts in onCreate and wires them in order: TTS, the WebSocket
 * client, the audio-to-ASR pipeline, then the connection manager. The manager's audio goes into
 * the pipeline, and its voice events come back to this service. Recognized text is posted to the
 * API URL. WebSocket replies are passed to the main thread and spoken according to speakReply.
 * onDestroy tears the parts down and clears instance.
 */
package com.example.voiceagent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * 前台服务：创建并串起 TTS、常驻 WebSocket、AAC→ASR 流水线与 FreeClip 连接管理，
 * 并作为它们的 [DoraEventListener]。Activity、磁贴与助手入口经 [instance] 访问它。
 */
class VoiceAgentService : Service(), DoraEventListener {

    companion object {
        private const val CHANNEL_ID = "voice_agent"
        private const val NOTIFICATION_ID = 1

        /**
         * Set in onCreate and cleared in onDestroy; every outside caller must handle null while
         * the service isn't running.
         */
        @Volatile var instance: VoiceAgentService? = null
            private set
    }

    private val main = Handler(Looper.getMainLooper())
    private val log: (String) -> Unit = LogStore::add
    private val http = OkHttpClient()
    /**
     * The lateinit parts are assigned in onCreate; touching them before that throws.
     */
    lateinit var tts: TtsController
        private set
    lateinit var ws: WsClient
        private set
    lateinit var pipeline: DoraAacAsrPipeline
        private set
    lateinit var dora: DoraConnectManager
        private set

    /** 耳机是否佩戴（来自设备状态帧）。 */
    @Volatile var worn: Boolean = true
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        startInForeground()
        ServerConfig.load(this)
        val prefs = getSharedPreferences("voice_agent", Context.MODE_PRIVATE)
        tts = TtsController(this, log).apply { create(prefs.getString("tts_engine", null)) }
        ws = newWsClient().apply { start() }
        // onSessionEnd reads dora, which is assigned just below. That works only because the
        // lambda runs later, after construction has finished.
        pipeline = DoraAacAsrPipeline(log, onResult = ::postText, onSessionEnd = { dora.onPipelineEnd() })
        // Created after the pipeline because its audioSink feeds the pipeline directly.
        dora = DoraConnectManager(
            this, log, this,
            audioSink = { b, off, len -> pipeline.feed(b, off, len) },
            onConnectedGreeting = { tts.speakNow(ServerConfig.connectMsg) },
            onAllAttemptsFailed = { tts.speakNow("耳机连接失败") },
        )
        dora.init(prefs.getBoolean("use_freeclip_2", false))
        log("服务已启动")
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        dora.shutdown()
        pipeline.shutdown()
        ws.stop()
        tts.shutdown()
        instance = null
        super.onDestroy()
    }

    /** 设置保存后调用：WebSocket 换一个客户端重连到新地址。 */
    fun applyConfig() {
        // The old client is stopped before a new one is built from the freshly saved ServerConfig.
        ws.stop()
        ws = newWsClient().apply { start() }
    }

    private fun newWsClient() = WsClient(
        http, log,
        onTts = { text, isTool -> main.post { onReply(text, isTool) } },
        onStateChanged = {},
    )

    private fun onReply(text: String, isTool: Boolean) {
        log("回复: $text")
        if (!ServerConfig.speakReply) return
        if (isTool) tts.speakIfIdle(text) else tts.speakNow(text)
    }

    // ── DoraEventListener ──────────────────────────────────────────────

    override fun onVoiceStart(trigger: String) {
        tts.stopAll()
        // Only triggers that begin with "wake:" count as wake starts, for example "wake:x" but not
        // "button".
        pipeline.start(trigger, isWake = trigger.startsWith("wake:"))
    }

    override fun onVoiceEnd(reason: String) {
        pipeline.stop(reason)
    }

    override fun onWearStateChanged(worn: Boolean) {
        this.worn = worn
        log("佩戴状态: ${if (worn) "佩戴" else "未佩戴"}")
    }

    // ── 识别结果 → Agent API ───────────────────────────────────────────

    private fun postText(text: String) {
        log("识别: $text")
        val url = ServerConfig.apiUrl
        // With no API URL the text is only logged and no request is made.
        if (url.isBlank()) { log("API URL 未配置"); return }
        val body = JSONObject().put("text", text).toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        // OkHttp's builder throws IllegalArgumentException for a malformed URL or for an illegal
        // header name or value, so a bad setting is logged instead of crashing the service.
        val req = try {
            Request.Builder().url(url)
                .header(ServerConfig.authHeaderName, ServerConfig.authHeaderValue)
                .post(body)
                .build()
        } catch (e: IllegalArgumentException) {
            log("API 请求无效: ${e.message}"); return
        }
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { log("POST 失败: ${e.message}") }
            override fun onResponse(call: Call, response: Response) {
                // use closes the response so its connection is released; the body is never read.
                response.use { log("POST ${it.code}") }
            }
        })
    }

    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
        )
        val n = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_assistant)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
        // The three-argument startForeground with a service type exists from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
    }
}
