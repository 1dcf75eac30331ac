/*
 * Hosts the main screen and starts the foreground service on every create. It reads service state
 * only through VoiceAgentService.instance, so each control does nothing, or shows "not running"
 * text, when the service is absent. Log rows come from LogStore snapshots. The activity is
 * LogStore's listener only between onResume and onPause, and a one-second tick redraws the status
 * lines over the same span. The pause button only stops the list from taking new snapshots.
 */
package com.example.voiceagent

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.StatusBarManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.voiceagent.databinding.ActivityMainBinding
import com.example.voiceagent.databinding.ItemLogBinding

/** 主界面：日志列表、WebSocket 状态、诊断行与各项开关。 */
class MainActivity : Activity() {

    private lateinit var binding: ActivityMainBinding
    private val main = Handler(Looper.getMainLooper())
    private val adapter = LogAdapter()
    /**
     * While true, LogStore's listener still fires, but the list keeps its old snapshot until the
     * button is pressed again.
     */
    private var paused = false

    /**
     * Reposts itself every 1000 ms. It is started in onResume and removed in onPause, so it only
     * runs while the screen is in front.
     */
    private val tick = object : Runnable {
        override fun run() {
            refreshStatus()
            main.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        startForegroundService(Intent(this, VoiceAgentService::class.java))
        requestRuntimePermissions()

        binding.rvLog.layoutManager = LinearLayoutManager(this)
        binding.rvLog.adapter = adapter

        // Read straight from preferences, so the box shows the saved value even before the service
        // exists.
        binding.cbUseFreeClip.isChecked = getSharedPreferences("voice_agent", Context.MODE_PRIVATE)
            .getBoolean("use_freeclip_2", false)
        binding.cbUseFreeClip.setOnCheckedChangeListener { _, checked ->
            VoiceAgentService.instance?.dora?.setUseFreeClip(checked)
        }
        binding.btnCopyLog.setOnClickListener {
            val text = LogStore.snapshot().joinToString("\n")
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("log", text))
            LogStore.add("日志已复制 (${text.length} 字)")
        }
        binding.btnPauseLog.setOnClickListener {
            paused = !paused
            binding.btnPauseLog.text = if (paused) "继续日志" else "暂停日志"
            // Unpausing takes a fresh snapshot at once, so lines logged while paused appear
            // without waiting for the next add.
            if (!paused) adapter.update()
        }
        binding.btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        binding.btnBattery.setOnClickListener { requestIgnoreBatteryOptimizations() }
        binding.btnSetAssist.setOnClickListener {
            startActivity(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS))
        }
        binding.btnAddTile.setOnClickListener { requestAddTile() }
    }

    override fun onResume() {
        super.onResume()
        // The listener is set only while resumed, so log lines that arrive in the background cause
        // no list updates; the update call on the next line then catches up.
        LogStore.listener = { if (!paused) adapter.update() }
        adapter.update()
        main.post(tick)
    }

    override fun onPause() {
        super.onPause()
        LogStore.listener = null
        main.removeCallbacks(tick)
    }

    private fun refreshStatus() {
        val svc = VoiceAgentService.instance
        // A missing service and a false flag both show as not connected.
        binding.tvWsStatus.text = "WebSocket: ${if (svc?.ws?.isConnected == true) "已连接" else "未连接"}"
        binding.tvDiag.text = if (svc == null) "服务未运行"
        else "FreeClip: ${svc.dora.status} | TTS: ${if (svc.tts.isReady) "就绪" else "未就绪"}"
    }

    private fun requestRuntimePermissions() {
        val wanted = mutableListOf<String>()
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, and POST_NOTIFICATIONS only
        // from 33. Below 31 the list stays empty and nothing is requested.
        if (Build.VERSION.SDK_INT >= 31) wanted += Manifest.permission.BLUETOOTH_CONNECT
        if (Build.VERSION.SDK_INT >= 33) wanted += Manifest.permission.POST_NOTIFICATIONS
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    @SuppressLint("BatteryLife")
    private fun requestIgnoreBatteryOptimizations() {
        startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")),
        )
    }

    private fun requestAddTile() {
        // StatusBarManager.requestAddTileService exists from API 33; older systems only get a log
        // hint.
        if (Build.VERSION.SDK_INT < 33) {
            LogStore.add("请在快捷设置里手动添加磁贴")
            return
        }
        try {
            getSystemService(StatusBarManager::class.java)?.requestAddTileService(
                ComponentName(this, PittyTileService::class.java),
                getString(R.string.app_name),
                Icon.createWithResource(this, R.drawable.ic_pitty_tile),
                mainExecutor,
            ) { result -> LogStore.add("添加磁贴结果=$result") }
            LogStore.add("已请求添加磁贴")
        } catch (t: Throwable) {
            LogStore.add("添加磁贴失败: ${t.message}")
        }
    }

    private inner class LogAdapter : RecyclerView.Adapter<LogAdapter.Holder>() {
        private var lines: List<String> = emptyList()

        inner class Holder(val item: ItemLogBinding) : RecyclerView.ViewHolder(item.root)

        @SuppressLint("NotifyDataSetChanged")
        fun update() {
            lines = LogStore.snapshot()
            notifyDataSetChanged()
            if (lines.isNotEmpty()) binding.rvLog.scrollToPosition(lines.size - 1)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemLogBinding.inflate(layoutInflater, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.item.tvLogItem.text = lines[position]
        }

        override fun getItemCount() = lines.size
    }
}
