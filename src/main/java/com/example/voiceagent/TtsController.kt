/*
 * Wraps one Android TextToSpeech instance and tracks at most one in-flight utterance by its id
 * plus an optional completion callback. create() builds the engine, and the init listener sets the
 * language and installs the progress listener before it sets isReady. Until then, speakNow
 * finishes at once and speakIfIdle drops the text. Engine done and error events, stopAll and
 * switchEngine all run through the main handler and clear the callback before invoking it. A
 * failed speak() call shuts the engine down and recreates it with the same package.
 */
package com.example.voiceagent

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * 系统 TTS 句柄管理：
 *  - 初始化一个 TextToSpeech 实例，绑到用户选的引擎（包名为空 = 系统默认）。
 *  - 提供两个入口：
 *      speakNow(text, onDone)  立即播报，打断当前播报并先触发其挂起回调。
 *      speakIfIdle(text)       引擎空闲时才播，避免打断当前播报。
 *  - stopAll() 打断当前播放并触发挂起回调。
 *  - switchEngine(pkg) 切换到指定引擎并写入偏好设置。
 *
 * `@Volatile` 用在 `isReady` / `currentId` / `currentCallback`：会被多个线程和 init 回调互相读。
 */
class TtsController(
    private val context: Context,
    private val log: (String) -> Unit
) {
    private var tts: TextToSpeech? = null
    /**
     * Stays false from create() until the init listener succeeds, so a failed init leaves every
     * speak call inert until the engine is created again.
     */
    @Volatile var isReady = false
        private set
    private var enginePkg: String? = null

    // 用单个字段跟踪当前 utteranceId。
    @Volatile private var currentId: String? = null
    /**
     * Each path that fires this callback nulls the field first. It stays null for speakIfIdle
     * utterances.
     */
    @Volatile private var currentCallback: (() -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())

    /** 首次/重建 TTS 实例。init 回调里会装 listener 并把 isReady 置位。 */
    fun create(enginePkg: String?) {
        this.enginePkg = enginePkg
        tts = if (enginePkg.isNullOrBlank()) TextToSpeech(context, initListener)
        else TextToSpeech(context, initListener, enginePkg)
    }

    /** 内部：引擎死了，丢掉当前 currentCallback（不触发它），重建一次。 */
    private fun rebuild() {
        log("TTS engine rebuilding (previous engine died)")
        try { tts?.stop(); tts?.shutdown() } catch (_: Exception) {}
        tts = null
        isReady = false
        currentId = null
        // The dropped callback is not invoked here; speakNow fires its own onDone right after
        // calling rebuild().
        currentCallback = null
        create(enginePkg)
    }

    fun switchEngine(pkg: String) {
        // Posted to the main thread so the reset is serialized with completeIfCurrent and stopAll.
        main.post {
            isReady = false
            currentId = null
            val cb = currentCallback
            currentCallback = null
            // The pending callback fires before the old engine shuts down, because no done event
            // will come from it afterwards.
            cb?.invoke()
            try { tts?.stop(); tts?.shutdown() } catch (_: Exception) {}
            context.getSharedPreferences("voice_agent", Context.MODE_PRIVATE)
                .edit().putString("tts_engine", pkg).apply()
            create(pkg)
        }
    }

    /** 停止并释放引擎。 */
    fun shutdown() {
        try { tts?.stop(); tts?.shutdown() } catch (_: Exception) {}
        tts = null
    }

    // ---- 出声入口 ----------------------------------------------------------

    fun speakNow(text: String, onDone: (() -> Unit)? = null) {
        val t = tts
        // With no engine, no ready engine or blank text, onDone runs immediately, so callers never
        // wait on speech that was not queued.
        if (t == null || !isReady || text.isBlank()) { onDone?.invoke(); return }
        val prev = currentCallback
        if (prev != null) {
            currentCallback = null
            currentId = null
            // The interrupted utterance's callback fires now; its later done or error event is
            // ignored because currentId no longer matches.
            prev.invoke()
        }
        // A unique id per utterance, such as u_123456789, which completeIfCurrent matches against
        // engine events.
        val id = "u_" + System.nanoTime()
        currentId = id
        currentCallback = onDone
        val ret = t.speak(text, TextToSpeech.QUEUE_FLUSH, params(), id)
        log("speakNow ret=$ret id=$id len=${text.length} text=${text.take(30)}")
        if (ret != TextToSpeech.SUCCESS) {
            // 播报失败：清掉 id/callback，重建引擎并直接回调 onDone。
            log("speakNow FAILED ret=$ret, rebuilding TTS engine")
            currentId = null
            currentCallback = null
            rebuild()
            // Invoked directly, because rebuild() discarded it from currentCallback.
            onDone?.invoke()
        }
    }

    fun speakIfIdle(text: String) {
        val t = tts ?: return
        if (!isReady || text.isBlank()) return
        // Any tracked utterance, including one started by speakNow, counts as busy, so this path
        // never interrupts.
        if (currentId != null) {
            log("speakIfIdle skip: busy id=$currentId")
            return
        }
        val id = "u_" + System.nanoTime()
        currentId = id
        currentCallback = null
        val ret = t.speak(text, TextToSpeech.QUEUE_FLUSH, params(), id)
        log("speakIfIdle ret=$ret id=$id len=${text.length}")
        if (ret != TextToSpeech.SUCCESS) {
            log("speakIfIdle FAILED ret=$ret, rebuilding TTS engine")
            currentId = null
            rebuild()
        }
    }

    /** 打断当前播放，并触发挂起回调。 */
    fun stopAll() {
        main.post {
            if (currentId == null && currentCallback == null) return@post
            log("stopAllTts id=$currentId")
            currentId = null
            val cb = currentCallback
            currentCallback = null
            // currentId is cleared before stop(), so any done or error event that stop() triggers
            // is ignored by completeIfCurrent.
            try { tts?.stop() } catch (_: Exception) {}
            cb?.invoke()
        }
    }

    // ---- Internals ---------------------------------------------------------

    private fun params() = Bundle().apply {
        putString(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC.toString())
        putString(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1.0")
    }

    private val initListener = TextToSpeech.OnInitListener { status ->
        if (status != TextToSpeech.SUCCESS) {
            log("TTS init FAILED status=$status"); return@OnInitListener
        }
        val t = tts ?: return@OnInitListener
        // 中文优先；失败回退到系统默认。
        when (t.setLanguage(Locale.CHINESE)) {
            // Any other result keeps the Chinese locale.
            TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED ->
                t.setLanguage(Locale.getDefault())
                    .also { log("TTS: 中文不可用，回退 ${Locale.getDefault()}") }
        }
        t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) { log("TTS onStart id=$id") }
            override fun onDone(id: String?) { log("TTS onDone id=$id"); completeIfCurrent(id) }
            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) { log("TTS onError id=$id"); completeIfCurrent(id) }
            override fun onError(utteranceId: String?, errorCode: Int) {
                log("TTS onError id=$utteranceId code=$errorCode")
                completeIfCurrent(utteranceId)
            }
        })
        // Set only after the progress listener is installed, so every utterance spoken afterwards
        // reports its completion.
        isReady = true
        log("TTS init OK engine=${t.defaultEngine}")
    }

    private fun completeIfCurrent(id: String?) = main.post {
        // Events with a null id or for a flushed or stale utterance are dropped.
        if (id == null || id != currentId) return@post
        currentId = null
        // The engine's events are handled on the main thread, like stopAll and speakNow, and
        // currentCallback is cleared before it is invoked, so the callback cannot run twice.
        val cb = currentCallback
        currentCallback = null
        cb?.invoke()
    }
}
