/*
 * Edits ServerConfig and the TTS engine choice. onCreate reloads the config from preferences
 * before filling the form, so the fields show stored values whether or not the service runs. Save
 * copies every field back, persists it and asks a running service to reconnect. The engine spinner
 * is built from the installed TTS services, and a selection goes to the running service's
 * switchEngine. The current choice is always read back from the tts_engine preference, which this
 * activity never writes.
 */
package com.example.voiceagent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.example.voiceagent.databinding.ActivitySettingsBinding

/** 设置页：服务端配置、ASR 凭据、问候语、播报开关与 TTS 引擎。 */
class SettingsActivity : Activity() {

    private lateinit var binding: ActivitySettingsBinding
    /** 引擎包名，"" = 系统默认，与 [ArrayAdapter] 里的名称一一对应。 */
    private val enginePkgs = mutableListOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ServerConfig.load(this)
        binding.etWsUrl.setText(ServerConfig.wsUrl)
        binding.etApiUrl.setText(ServerConfig.apiUrl)
        binding.etAuthHeaderName.setText(ServerConfig.authHeaderName)
        binding.etAuthHeaderValue.setText(ServerConfig.authHeaderValue)
        binding.etAsrAppId.setText(ServerConfig.asrAppId)
        binding.etAsrToken.setText(ServerConfig.asrToken)
        binding.etConnectMsg.setText(ServerConfig.connectMsg)
        binding.swSpeakReply.isChecked = ServerConfig.speakReply

        setupEngineSpinner()
        binding.btnSaveAll.setOnClickListener { saveAll() }
        binding.btnTestTts.setOnClickListener {
            VoiceAgentService.instance?.tts?.speakNow("这是一条测试语音")
        }
        binding.btnTtsSettings.setOnClickListener {
            startActivity(Intent("com.android.settings.TTS_SETTINGS"))
        }
        refreshTtsDiag()
    }

    private fun setupEngineSpinner() {
        val names = mutableListOf("系统默认")
        // names and enginePkgs grow in step, so spinner position i maps to enginePkgs[i]; position
        // 0 is the system default with package "".
        val services = packageManager.queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
        for (ri in services) {
            enginePkgs += ri.serviceInfo.packageName
            names += ri.loadLabel(packageManager).toString()
        }
        binding.spTtsEngine.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, names)
        // An engine that is stored but no longer installed gives indexOf -1, which is coerced to 0
        // and shows the system default.
        binding.spTtsEngine.setSelection(enginePkgs.indexOf(currentEngine()).coerceAtLeast(0), false)
        binding.spTtsEngine.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val pkg = enginePkgs[position]
                // Selecting the engine that is already stored does nothing, which also covers a
                // selection callback that repeats the current choice.
                if (pkg == currentEngine()) return
                VoiceAgentService.instance?.tts?.switchEngine(pkg)
                LogStore.add("TTS 引擎 → ${pkg.ifEmpty { "系统默认" }}")
                // Posted so that the diagnostics line is rebuilt after the current main-thread
                // work instead of inside the callback.
                binding.root.post { refreshTtsDiag() }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun currentEngine(): String =
        getSharedPreferences("voice_agent", Context.MODE_PRIVATE).getString("tts_engine", null) ?: ""

    private fun refreshTtsDiag() {
        val ready = VoiceAgentService.instance?.tts?.isReady == true
        binding.tvTtsDiag.text = "TTS ${if (ready) "就绪" else "未就绪"} | 引擎: ${currentEngine().ifEmpty { "系统默认" }}"
    }

    private fun saveAll() {
        ServerConfig.wsUrl = binding.etWsUrl.text.toString().trim()
        ServerConfig.apiUrl = binding.etApiUrl.text.toString().trim()
        // Same fallback as ServerConfig.load: an empty header name is saved as Authorization.
        ServerConfig.authHeaderName = binding.etAuthHeaderName.text.toString().trim().ifEmpty { "Authorization" }
        ServerConfig.authHeaderValue = binding.etAuthHeaderValue.text.toString().trim()
        ServerConfig.asrAppId = binding.etAsrAppId.text.toString().trim()
        ServerConfig.asrToken = binding.etAsrToken.text.toString().trim()
        // The greeting is kept untrimmed, unlike the other text fields.
        ServerConfig.connectMsg = binding.etConnectMsg.text.toString()
        ServerConfig.speakReply = binding.swSpeakReply.isChecked
        ServerConfig.save(this)
        // With no running service, the new settings take effect when the service next loads them
        // in onCreate.
        VoiceAgentService.instance?.applyConfig()
        LogStore.add("设置已保存")
    }
}
