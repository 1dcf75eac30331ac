/*
 * Streams AAC audio from incoming packets through an Android MediaCodec decoder into an AsrSession
 * and reports the recognized text. feed() strips each packet's header and pushes the AAC bytes
 * into a bounded channel. A session coroutine launched by start() polls that channel and splits
 * ADTS frames into decoder input, while a child coroutine drains decoded PCM into the session.
 * When stop() closes the channel or the session asks to stop, EOS is queued, the drain is joined,
 * the decoder is released and the ASR result is awaited; the running flag allows one session at a
 * time.
 */
package com.example.voiceagent

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * dora 语音链路 host 端流水线。
 *   SPP payload (前 12 字节为头部)
 *     → AAC ADTS 帧切分 (去掉 7 字节 ADTS 头)
 *     → MediaCodec(`audio/mp4a-latm`, AAC LC, 16kHz, mono, CSD-0=14 08)
 *     → PCM
 *     → AsrSession 识别
 *     → 最终文本交给 onResult
 *
 * 起停由外部调用 start()/stop() 驱动。
 */
class DoraAacAsrPipeline(
    private val log: (String) -> Unit,
    private val onResult: (String) -> Unit,
    private val onSessionEnd: () -> Unit = {},
) {
    // SupervisorJob keeps a failed session coroutine from cancelling the scope, so later start()
    // calls can still launch.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var sessionJob: Job? = null

    // Non-null only from start() until stop() or shutdown(); feed() silently drops packets while
    // it is null.
    @Volatile private var aacIn: Channel<ByteArray>? = null
    // Set by start() but cleared only when the session coroutine finishes or decoder setup fails,
    // so a start() shortly after stop() is ignored until the previous session has fully wound
    // down.
    @Volatile private var running = false

    /** feed 进来的 SPP 包数 — 仅日志用 */
    @Volatile private var feedFrames: Int = 0
    // Counts AAC bytes only, after the packet header has been removed.
    @Volatile private var feedBytes: Long = 0
    /** 最近一次 feed() 时间戳(ms) */
    @Volatile private var lastFeedMs: Long = 0

    // MediaCodec PTS(微秒) 累加
    @Volatile private var frameTsUs: Long = 0L

    /**
     * 一次会话的开启:setupDecoder + launch 解码循环协程 + 建立 AsrSession。
     * @param trigger 触发器描述 (日志用; 非唤醒且以 "press" 开头时用 10s 窗口, 否则 2s)
     * @param isWake  是否由唤醒触发
     */
    @Synchronized
    fun start(trigger: String, isWake: Boolean = false) {
        // Duplicate triggers while a session is live are logged and dropped rather than restarting
        // the decoder.
        if (running) {
            log("已在跑,忽略 trigger=$trigger")
            return
        }
        running = true
        feedFrames = 0
        feedBytes = 0
        frameTsUs = 0
        lastFeedMs = System.currentTimeMillis()
        val ch = Channel<ByteArray>(capacity = 64)
        aacIn = ch

        // For example, trigger "press_key" with isWake=false gives 10000 ms; the same trigger with
        // isWake=true, or any trigger not starting with "press", gives 2000 ms.
        val defMs = if (!isWake && trigger.startsWith("press")) 10_000L else 2_000L
        log("start trigger=$trigger isWake=$isWake def=${defMs}ms idle=20000ms")
        val session = AsrSession(defMs, { m -> log("ASR $m") })

        sessionJob = scope.launch {
            val decoder = try {
                setupDecoder()
            } catch (t: Throwable) {
                log("decoder setup err: ${t.message}")
                running = false
                return@launch
            }
            val drain = launch { drainPcm(decoder, session) }
            val asrJob = session.launchAsr(this)

            var closedExternally = false
            try {
                // 主循环: 每 300ms 轮询 — ch 关了 / session 判停 都会退出
                while (true) {
                    // A timeout yields null and simply lets the stop checks run, so a silent
                    // stream is still re-checked at least every 300 ms.
                    val pkt = withTimeoutOrNull(POLL_INTERVAL_MS) {
                        ch.receiveCatching().getOrNull()
                    }
                    if (pkt != null) {
                        feedAac(decoder, pkt)
                    }
                    // isClosedForReceive becomes true only after buffered packets have been
                    // received, so packets queued before stop() are still decoded.
                    if (ch.isClosedForReceive) {
                        log("判停: 外部关闭 → EOS")
                        closedExternally = true
                        break
                    }
                    if (session.shouldStop()) {
                        log("判停: ${session.stopReason()} → EOS")
                        break
                    }
                }

                if (!closedExternally) {
                    session.markStopped()
                }
                // EOS
                val ibi = decoder.dequeueInputBuffer(100_000)
                // The 100 ms wait here is the only chance to deliver EOS; without it drainPcm
                // would never see the EOS flag.
                if (ibi >= 0) {
                    decoder.queueInputBuffer(ibi, 0, 0, 0L,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                } else {
                    // No EOS reaches the decoder, so drain is cancelled instead of waiting for it.
                    drain.cancel()
                }
            } catch (t: Throwable) {
                log("feed loop err: ${t.message}")
                drain.cancel()
            }

            // 必须先 join drain (确认 PCM 全部 feed 给 session), 再 stop decoder;
            // shutdown 取消本协程时也要等 drain 结束, 好释放 decoder
            withContext(NonCancellable) { drain.join() }
            // Stop and release run only after the drain has finished using the codec, and their
            // errors are ignored so closePcm and the result still happen.
            try { decoder.stop() } catch (_: Throwable) {}
            try { decoder.release() } catch (_: Throwable) {}
            // Closing the PCM input after the drain join ensures every decoded chunk reached the
            // session before awaitResult can finish.
            session.closePcm()

            // 等 ASR 跑完拿最终文本
            val text = asrJob.await()
            log("ASR final: $text")
            if (text.isNotBlank()) onResult(text)

            log("收尾完成 frames=$feedFrames bytes=$feedBytes")
            // Cleared before onSessionEnd so the callback may start a new session.
            running = false
            try { onSessionEnd() } catch (t: Throwable) { log("onSessionEnd err: ${t.message}") }
        }
    }

    /**
     * 把 SPP_FRAME payload 喂进来(仅在有会话通道时生效)。
     * payload 前 12 字节为头部, 其后为 AAC (ADTS) 数据。
     */
    fun feed(payload: ByteArray, off: Int, len: Int) {
        // Reads the channel once so a concurrent stop() cannot null it between the check and
        // trySend.
        val ch = aacIn ?: return
        // A packet of 12 bytes or fewer carries no AAC data and is ignored; a 100-byte packet
        // yields 88 AAC bytes.
        if (len <= AAC_OFFSET_IN_SPP_PAYLOAD) return
        val aacOff = off + AAC_OFFSET_IN_SPP_PAYLOAD
        val aacLen = len - AAC_OFFSET_IN_SPP_PAYLOAD
        // Copies the bytes so the caller may reuse its buffer after feed() returns.
        val slice = payload.copyOfRange(aacOff, aacOff + aacLen)
        feedFrames += 1
        feedBytes += aacLen
        lastFeedMs = System.currentTimeMillis()

        // trySend never blocks the caller; when the 64-slot buffer is full or the channel is
        // closed the packet is lost and only logged.
        val r = ch.trySend(slice)
        if (r.isFailure) log("feed dropped len=${slice.size}")
    }

    /** 外部提前关闭本次录音识别 */
    @Synchronized
    fun stop(reason: String) {
        if (!running) return
        log("stop reason=$reason frames=$feedFrames bytes=$feedBytes")
        // Closing the channel is the stop signal; the session coroutine notices it within one poll
        // interval and flushes the decoder.
        try { aacIn?.close() } catch (_: Throwable) {}
        aacIn = null
    }

    fun shutdown() {
        try { aacIn?.close() } catch (_: Throwable) {}
        aacIn = null
        // Cancelling the scope stops the session coroutine once the decoder is released, so
        // onResult and onSessionEnd may not run.
        scope.cancel()
        running = false
    }

    // ── MediaCodec 解码 ────────────────────────────────────────────

    /**
     * 配 MediaCodec: AAC LC (profile 2), 16kHz, mono,
     * csd-0 = AudioSpecificConfig 14 08。
     */
    @Throws(IOException::class)
    private fun setupDecoder(): MediaCodec {
        val fmt = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1
        )
        fmt.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        fmt.setByteBuffer("csd-0", ByteBuffer.wrap(
            byteArrayOf(0x14, 0x08)
        ))

        val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        codec.configure(fmt, null, null, 0)
        codec.start()
        log("MediaCodec(AAC LC 16k mono, CSD-0=14 08) 启动")
        return codec
    }

    /**
     * 按 ADTS 同步字切分 AAC 帧, 去掉 7 字节 ADTS 头后逐帧喂给 decoder。
     */
    private fun feedAac(decoder: MediaCodec, raw: ByteArray) {
        var i = 0
        // Scans byte by byte for a sync word, so garbage between frames is skipped rather than
        // aborting the packet.
        while (i + ADTS_HEADER_LEN <= raw.size) {
            val b0 = raw[i].toInt() and 0xff
            val b1 = raw[i + 1].toInt() and 0xff
            // The mask ignores the version and protection bits, matching 0xFFF sync plus layer 0.
            if (b0 != 0xFF || (b1 and 0xF6) != 0xF0) {
                i++
                continue
            }
            val b3 = raw[i + 3].toInt() and 0xff
            val b4 = raw[i + 4].toInt() and 0xff
            val b5 = raw[i + 5].toInt() and 0xff
            // 13 bit aac_frame_length (含头)
            val frameLen = ((b3 and 3) shl 11) or (b4 shl 3) or (b5 ushr 5)
            // A frame cut off at the packet end is dropped along with the rest of the packet,
            // since frames are not carried over between packets.
            if (frameLen < ADTS_HEADER_LEN || i + frameLen > raw.size) {
                log("ADTS frameLen=$frameLen 越界 i=$i raw=${raw.size}")
                break
            }
            val rawLen = frameLen - ADTS_HEADER_LEN
            val idx = decoder.dequeueInputBuffer(100_000)
            if (idx < 0) {
                log("decoder no input buf, drop one frame")
                i += frameLen
                continue
            }
            val ib = decoder.getInputBuffer(idx)
            if (ib == null) {
                log("getInputBuffer null")
                i += frameLen
                continue
            }
            ib.clear()
            ib.put(raw, i + ADTS_HEADER_LEN, rawLen)
            // PTS advances by one frame per queued frame: 0, 64000, 128000 µs and so on, reset per
            // session in start().
            decoder.queueInputBuffer(idx, 0, rawLen, frameTsUs, 0)
            frameTsUs += FRAME_DURATION_US
            i += frameLen
        }
    }

    /**
     * 单独协程 drain 解码输出 → ByteArray PCM, 喂给 AsrSession。
     */
    private suspend fun drainPcm(decoder: MediaCodec, asr: AsrSession) {
        val info = MediaCodec.BufferInfo()
        var totalPcm = 0L
        // Exits on cancellation, on a dequeue error, or when an EOS-flagged output buffer arrives;
        // timeouts and other info codes just loop.
        while (currentCoroutineContext().isActive) {
            val outIdx = try {
                decoder.dequeueOutputBuffer(info, 100_000)
            } catch (t: Throwable) {
                log("decoder dequeue err: ${t.message}")
                break
            }
            when {
                outIdx >= 0 -> {
                    if (info.size > 0) {
                        val ob = decoder.getOutputBuffer(outIdx)
                        if (ob != null) {
                            // PCM is copied out because the output buffer returns to the codec on
                            // releaseOutputBuffer.
                            val pcm = ByteArray(info.size)
                            ob.position(info.offset)
                            ob.get(pcm, 0, info.size)
                            asr.feed(pcm)
                            totalPcm += pcm.size
                        }
                    }
                    // The flag is read before the buffer is released, and the final EOS buffer's
                    // PCM has already been fed above.
                    val isEos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    decoder.releaseOutputBuffer(outIdx, false)
                    if (isEos) {
                        log("decoder EOS, total PCM=${totalPcm}B")
                        break
                    }
                }
                outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val newFmt = decoder.outputFormat
                    // Missing keys log as -1 instead of throwing.
                    val sr = runCatching { newFmt.getInteger("sample-rate") }.getOrDefault(-1)
                    val ch = runCatching { newFmt.getInteger("channel-count") }.getOrDefault(-1)
                    log("decoder 输出 ${sr}Hz ${ch}ch")
                }
            }
        }
    }

    companion object {
        /**
         * Fixed packet header length stripped by feed() before ADTS parsing.
         */
        private const val AAC_OFFSET_IN_SPP_PAYLOAD = 12
        private const val ADTS_HEADER_LEN = 7
        private const val FRAME_DURATION_US = 64_000L  // 1024 samples @ 16kHz
        private const val POLL_INTERVAL_MS = 300L
        private const val SAMPLE_RATE = 16_000
    }
}
