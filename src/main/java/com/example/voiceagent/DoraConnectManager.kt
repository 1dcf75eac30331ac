/*
 * Keeps one DoraSppDriver connected to a FreeClip device while the FreeClip switch is on, and
 * falls back to polling whenever that fails. Three sources start connection attempts: a
 * five-second A2DP poll chain, ACL/A2DP broadcasts, and startManual. All of them funnel into
 * startDoraWithRetry. Every delayed step captures the current epoch and does nothing if epoch has
 * moved, so incrementing it cancels all queued polls and attempts at once. The shared state is
 * epoch, retryCount, useFreeClip and dora; init must run first so the receiver exists, and
 * shutdown undoes it.
 */
package com.example.voiceagent

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * FreeClip SPP (DORA) 连接管理器 — 在 useFreeClip 开启时，自动寻找 FreeClip 并维持 SPP 连接。
 *
 * 1. init(useFreeClip) → 注册 ACL/A2DP 广播，开启时启动 A2DP 轮询
 * 2. A2DP 轮询发现 FreeClip → startDoraWithRetry
 * 3. ACL / A2DP 连接广播作为补充触发 startDoraWithRetry
 * 4. startDoraWithRetry 最多尝试 5 次（间隔 5s）；全失败 → onAllAttemptsFailed → startA2dpPolling
 * 5. 连接成功后由调用方在 onConnectedGreeting 决定是否说问候语
 */
class DoraConnectManager(
    private val context: Context,
    private val log: (String) -> Unit,
    private val eventListener: DoraEventListener,
    /** 音频数据回调。 */
    private val audioSink: (ByteArray, Int, Int) -> Unit,
    /** 连接建立成功且 greet=true 时调用。 */
    private val onConnectedGreeting: () -> Unit,
    /** 全部 5 次尝试失败且 greet=true 时调用。 */
    private val onAllAttemptsFailed: () -> Unit,
) {
    /**
     * Driver callbacks, polls and attempts all post here, so their reads and writes of dora and
     * retryCount run on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())

    /** 当前 SPP 连接 driver，null=未连接 */
    private var dora: DoraSppDriver? = null

    /** 连续失败重试计数（用于 5 次上限判断） */
    @Volatile private var retryCount: Int = 0

    /** 是否使用 FreeClip SPP 实时采集（运行时可变）。 */
    @Volatile private var useFreeClip: Boolean = false

    // ── 对外状态 ──────────────────────────────────────────────────────────

    val isConnected: Boolean get() = dora?.isConnected == true

    /** 连接状态描述，供 app 显示在 UI 上。 */
    val status: String get() {
        val d = dora
        return when {
            // retryCount above zero with no driver means the manager is waiting between failed
            // attempts; after two failures this shows "SPP 重试(2/5)". The check must come before
            // the plain null case.
            d == null && retryCount > 0 -> "SPP 重试($retryCount/$MAX_RETRIES)"
            d == null -> "未连接"
            d.connectState == DoraSppDriver.ConnectState.CONNECTING -> "连接中…"
            // The failure handler is posted, so a driver whose state is FAILED can still be held
            // briefly before it is cleared.
            d.connectState == DoraSppDriver.ConnectState.FAILED -> "通道占用"
            d.isConnected -> "已连接 ✓"
            else -> "未连接"
        }
    }

    // ── 生命周期 ──────────────────────────────────────────────────────────

    fun init(useFreeClipInitial: Boolean) {
        useFreeClip = useFreeClipInitial
        registerAclReceiver()
        if (useFreeClip) startA2dpPolling()
    }

    /**
     * The receiver is unregistered first so no late broadcast can restart polling after the epoch
     * bump cancels queued work.
     */
    fun shutdown() {
        unregisterAclReceiver()
        epoch++  // 阻止所有 pending callback
        retryCount = 0
        stopDora()
    }

    /** 运行时切换 FreeClip 开关。 */
    fun setUseFreeClip(enabled: Boolean) {
        // The choice is persisted before it takes effect; apply() writes it asynchronously.
        context.getSharedPreferences("voice_agent", Context.MODE_PRIVATE)
            .edit().putBoolean("use_freeclip_2", enabled).apply()
        useFreeClip = enabled
        log("FreeClip 开关=$enabled")
        if (enabled) {
            // If a driver is already held, the new poll chain stops at its first check.
            startA2dpPolling()
        } else {
            // The epoch bump cancels queued polls and attempts; the useFreeClip=false checks would
            // also end them when they run.
            epoch++
            retryCount = 0
            if (dora != null) {
                log("FreeClip 关闭 → stopDora")
                stopDora()
            }
        }
    }

    /** 手动触发 SPP 连接。 */
    fun startManual() {
        // Every attempt checks useFreeClip, so a manual start does nothing while the switch is
        // off.
        startDoraWithRetry(greet = true)
    }

    /** 停止 SPP 连接。 */
    fun stop() {
        // This also ends any poll chain, and nothing reconnects until a broadcast, setUseFreeClip
        // or startManual.
        epoch++  // 取消排队中的重试
        retryCount = 0
        stopDora()
    }

    /** Pipeline 结束时通知 driver。 */
    fun onPipelineEnd() {
        dora?.onPipelineEnd()
    }

    // ── A2DP 轮询 — 寻找 FreeClip ────────────────────────────────────────

    /**
     * epoch 机制：每次轮询启动/停止时 +1，旧的 pending callback 检查失效后自停。
     */
    @Volatile private var epoch = 0

    private fun startA2dpPolling(greet: Boolean = true) {
        // Each start invalidates earlier poll chains and queued attempts, so only one poll loop
        // stays alive even if this is called repeatedly, and no retry is left to report.
        epoch++
        retryCount = 0
        // This loop's token: later polls and their proxy callbacks compare against it.
        val ep = epoch
        log("A2DP 轮询启动 epoch=$ep greet=$greet useFreeClip=$useFreeClip")
        pollA2dp(ep, greet)
    }

    private fun pollA2dp(ep: Int, greet: Boolean) {
        // Returning without posting ends this chain for good.
        if (epoch != ep) { log("A2DP 轮询停止 (epoch 失效)"); return }
        if (!useFreeClip) { log("A2DP 轮询停止 (useFreeClip=false)"); return }
        if (dora != null) { log("A2DP 轮询停止 (已有 driver)"); return }

        // With no adapter the chain keeps retrying every A2DP_POLL_INTERVAL_MS instead of giving
        // up.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            log("A2DP 查询: BluetoothAdapter=null, ${A2DP_POLL_INTERVAL_MS / 1000}s 后重试")
            main.postDelayed({ pollA2dp(ep, greet) }, A2DP_POLL_INTERVAL_MS)
            return
        }

        try {
            // The listener runs later, once the A2DP proxy binds; the returned flag only says
            // whether binding began.
            val ok = adapter.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    // Any failure reading devices counts as none connected, so the poll keeps
                    // going.
                    val connected = try { proxy.connectedDevices } catch (t: Throwable) { emptyList() }
                    val found = connected.any { try { DoraSppDriver.isFreeClipDevice(it) } catch (_: Throwable) { false } }
                    val names = connected.joinToString(",") { try { it.name ?: "?" } catch (_: Throwable) { "?" } }
                    // The proxy is closed right after reading, so each poll opens a fresh one.
                    adapter.closeProfileProxy(profile, proxy)
                    main.post {
                        // The state may have changed while the proxy was binding, so the guards
                        // are checked again on the main thread.
                        if (epoch != ep || !useFreeClip || dora != null) return@post
                        if (found) {
                            log("A2DP 查询: 发现 FreeClip → 开始 SPP 连接 greet=$greet")
                            // No further poll is scheduled here; if every attempt fails, the
                            // failure handler restarts polling.
                            startDoraWithRetry(greet = greet)
                        } else {
                            log("A2DP 查询: 无 FreeClip (已连=[$names]), ${A2DP_POLL_INTERVAL_MS / 1000}s 后再查")
                            main.postDelayed({ pollA2dp(ep, greet) }, A2DP_POLL_INTERVAL_MS)
                        }
                    }
                }
                override fun onServiceDisconnected(profile: Int) { /* no-op */ }
            }, BluetoothProfile.A2DP)

            // On false the listener never fires, so the next poll must be posted here to keep the
            // chain alive.
            if (!ok) {
                log("A2DP 查询: getProfileProxy 返回 false, ${A2DP_POLL_INTERVAL_MS / 1000}s 后重试")
                main.postDelayed({ pollA2dp(ep, greet) }, A2DP_POLL_INTERVAL_MS)
            }
        } catch (t: Throwable) {
            log("A2DP 查询异常: ${t.message}, ${A2DP_POLL_INTERVAL_MS / 1000}s 后重试")
            main.postDelayed({ pollA2dp(ep, greet) }, A2DP_POLL_INTERVAL_MS)
        }
    }

    // ── DORA SPP 连接 — startDoraWithRetry ────────────────────────────────

    private fun startDoraWithRetry(greet: Boolean) {
        // Each trigger starts a fresh budget of MAX_RETRIES attempts.
        retryCount = 0
        scheduleDoraAttempt(0, greet)
    }

    private fun scheduleDoraAttempt(delaySec: Int, greet: Boolean) {
        // The epoch is captured when the attempt is scheduled, so any bump during the delay
        // cancels it. Even a zero delay still posts, so the attempt runs on a later loop turn.
        val ep = epoch
        main.postDelayed({
            if (epoch != ep || !useFreeClip || dora != null) return@postDelayed
            // After two failures, retryCount is 2 and the log reads 3/5.
            log("DORA SPP 尝试 ${retryCount + 1}/$MAX_RETRIES greet=$greet")
            startDora(greet = greet)
        }, delaySec * 1000L)
    }

    private fun startDora(greet: Boolean) {
        val existing = dora
        // A held driver is restarted in place with the current listener rather than replaced.
        if (existing != null) {
            existing.eventListener = eventListener
            existing.start()
            return
        }
        val d = DoraSppDriver(
            logSink = { log("DORA $it") },
            eventListener = eventListener,
            audioSink = audioSink,
        )
        d.setOnConnected {
            log("DORA 连接成功 greet=$greet")
            main.post {
                // Clearing the count makes status stop showing retry text.
                retryCount = 0
                if (greet) onConnectedGreeting()
            }
        }
        d.setOnConnectFailed {
            main.post {
                d.stop()
                // The identity check keeps a newer driver from being cleared if stop or another
                // start replaced this one meanwhile.
                if (dora === d) dora = null
                retryCount++
                if (retryCount >= MAX_RETRIES) {
                    log("DORA SPP 失败 ${MAX_RETRIES} 次 → 回到 A2DP 轮询")
                    if (greet) onAllAttemptsFailed()
                    if (useFreeClip) startA2dpPolling(greet = greet)
                } else {
                    log("DORA SPP 失败 $retryCount/$MAX_RETRIES，5s 后重试")
                    scheduleDoraAttempt(5, greet)
                }
            }
        }
        d.setOnDisconnected {
            log("DORA 意外断联 → 回到 A2DP 轮询")
            main.post {
                d.stop()
                if (dora === d) dora = null
                // The chain restarts with greet=true whatever greet this attempt used.
                if (useFreeClip) startA2dpPolling(greet = true)
            }
        }
        // Storing the driver before start means polls, broadcasts and status all see it while it
        // is still connecting, which stops a second driver from being built.
        dora = d
        d.start()
    }

    /**
     * Queued work is not cancelled here; callers bump epoch themselves where that is needed.
     */
    private fun stopDora() {
        dora?.stop()
        dora = null
    }

    // ── ACL/A2DP 广播监听 ─────────────────────────────────────────────────

    private var aclReceiver: BroadcastReceiver? = null

    private fun registerAclReceiver() {
        // This guard makes repeated init calls safe.
        if (aclReceiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                val action = intent?.action ?: return
                // The typed overload is used on API 33+; older levels use the deprecated untyped
                // one.
                val dev: BluetoothDevice? = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                }
                if (dev == null) return
                // Broadcasts for other devices are ignored, and a failing check counts as not
                // FreeClip.
                val isFc = try { DoraSppDriver.isFreeClipDevice(dev) } catch (_: Throwable) { false }
                if (!isFc) return

                when (action) {
                    BluetoothDevice.ACTION_ACL_CONNECTED -> {
                        log("ACL connected: FreeClip (备用)")
                        if (useFreeClip && dora == null) {
                            // 延迟 2s 后再尝试 SPP 连接
                            val ep = epoch
                            main.postDelayed({
                                // The epoch captured at the broadcast cancels this attempt if a
                                // shutdown, switch-off or disconnect came in between.
                                if (epoch == ep && dora == null) startDoraWithRetry(greet = true)
                            }, 2000L)
                        }
                    }
                    BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                        val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
                        log("A2DP state=$state FreeClip")
                        when (state) {
                            BluetoothProfile.STATE_CONNECTED -> {
                                if (useFreeClip && dora == null) {
                                    log("A2DP connected → 立即 SPP 连接")
                                    // 延迟 1s 后尝试 SPP 连接
                                    val ep = epoch
                                    main.postDelayed({
                                        // Same epoch and driver guard as the ACL path, after one
                                        // second.
                                        if (epoch == ep && dora == null) startDoraWithRetry(greet = true)
                                    }, 1000L)
                                }
                            }
                            BluetoothProfile.STATE_DISCONNECTED -> { // → 回到 A2DP 轮询
                                log("A2DP disconnected → 回到轮询")
                                // Queued attempts for the lost link are cancelled before polling
                                // restarts; startA2dpPolling bumps epoch again itself.
                                epoch++
                                if (dora != null) stopDora()
                                if (useFreeClip) startA2dpPolling(true)
                            }
                        }
                    }
                    BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                        // ACL 断开 → 停止 driver，重启 A2DP 轮询
                        log("ACL disconnected: FreeClip")
                        // Same teardown as A2DP disconnect: cancel queued work, drop the driver,
                        // then poll again if the switch is on.
                        epoch++
                        if (dora != null) stopDora()
                        if (useFreeClip) startA2dpPolling(true)
                    }
                }
            }
        }
        val f = IntentFilter().apply {
            addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // NOT_EXPORTED restricts the receiver to broadcasts from the system or this app.
            context.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(r, f)
        }
        aclReceiver = r
    }

    private fun unregisterAclReceiver() {
        // Any exception from unregistering is swallowed so shutdown always clears the field.
        aclReceiver?.let { try { context.unregisterReceiver(it) } catch (_: Exception) {} }
        aclReceiver = null
    }

    // ── 常量 ──────────────────────────────────────────────────────────────

    companion object {
        /**
         * With five attempts spaced five seconds apart after each failure, the last attempt starts
         * at least 20 seconds after the first.
         */
        private const val MAX_RETRIES = 5
        private const val A2DP_POLL_INTERVAL_MS = 5000L
    }
}
