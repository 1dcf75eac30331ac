/*
 * Runs one recognition session and decides when it should end. feed pushes PCM chunks into an
 * unbounded channel, and launchAsr's coroutine hands that channel to
 * DoubaoAsrClient.streamRecognize. closePcm closes the channel so the stream can finish and the
 * Deferred yields the final text. The recognizer's callbacks update two volatile fields from the
 * ASR coroutine, and a caller on another thread polls shouldStop or stopReason against them.
 */
package com.example.voiceagent

import android.os.SystemClock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel

/**
 * 一次识别会话：PCM 经 channel 流给 [DoubaoAsrClient]，并按识别进度判停：
 *  - 出现过 definite utterance 且 [defMs] 内没有新文本；
 *  - 或 [IDLE_MS] 内没有任何文本。
 */
class AsrSession(
    private val defMs: Long,
    private val log: (String) -> Unit,
) {
    private val pcm = Channel<ByteArray>(Channel.UNLIMITED)
    /**
     * Set at construction, so the idle limit counts from when the session is made even if
     * launchAsr is never called.
     */
    @Volatile private var lastTextMs = SystemClock.elapsedRealtime()
    @Volatile private var hadDefinite = false

    /** 启动识别；返回最终文本，出错时为 ""。 */
    fun launchAsr(scope: CoroutineScope): Deferred<String> = scope.async {
        try {
            DoubaoAsrClient.streamRecognize(
                pcm,
                onPartial = { t ->
                    lastTextMs = SystemClock.elapsedRealtime()
                    log("partial: $t")
                },
                onDefinite = { postVad ->
                    hadDefinite = true
                    lastTextMs = SystemClock.elapsedRealtime()
                    log("definite postVad=$postVad")
                },
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the scope stops the coroutine instead of
            // turning into an empty result.
            throw e
        } catch (t: Throwable) {
            log("err: ${t.message}")
            ""
        }
    }

    fun feed(bytes: ByteArray) {
        pcm.trySend(bytes)
    }

    fun closePcm() {
        pcm.close()
    }

    fun shouldStop(): Boolean = stopReason() != null

    /** 判停原因；未到判停条件时为 null。 */
    fun stopReason(): String? {
        val quiet = SystemClock.elapsedRealtime() - lastTextMs
        return when {
            // This case is checked before the idle case. With defMs 2000, a definite seen and 2500
            // ms of quiet, the reason is the definite one.
            hadDefinite && quiet >= defMs -> "definite 后静默 ${quiet}ms"
            quiet >= IDLE_MS -> "空闲 ${quiet}ms"
            else -> null
        }
    }

    /** 记录本次由会话自己判停。 */
    fun markStopped() {
        log("session stop: ${stopReason()}")
    }

    companion object {
        const val IDLE_MS = 20_000L
    }
}
