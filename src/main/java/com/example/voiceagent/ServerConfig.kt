/*
 * Holds the agent and ASR settings in volatile fields that are read across threads; load and save
 * copy them from and to preferences. Both end in applyAsr, so DoubaoAsrClient's keys match the
 * fields after either call.
 */
package com.example.voiceagent

import android.content.Context

/**
 * 服务端配置：Agent 的 WebSocket / API 地址、鉴权头、连接问候语、是否播报回复，以及 ASR 凭据。
 * 存在 SharedPreferences `voice_agent` 里；ASR 凭据同时交给 [DoubaoAsrClient]。
 */
object ServerConfig {
    @Volatile var wsUrl: String = ""
    @Volatile var apiUrl: String = ""
    /** OkHttp 不接受空的 header 名，所以默认 `Authorization`。 */
    @Volatile var authHeaderName: String = "Authorization"
    @Volatile var authHeaderValue: String = ""
    @Volatile var connectMsg: String = "耳机已连接"
    @Volatile var speakReply: Boolean = true
    @Volatile var asrAppId: String = ""
    @Volatile var asrToken: String = ""

    fun load(context: Context) {
        val p = context.getSharedPreferences("voice_agent", Context.MODE_PRIVATE)
        // Each default is the field's current value, so a key that was never saved leaves its
        // field unchanged.
        wsUrl = p.getString("ws_url", wsUrl) ?: ""
        apiUrl = p.getString("api_url", apiUrl) ?: ""
        // A stored name that is blank, for example "  ", is replaced by Authorization.
        authHeaderName = p.getString("auth_header_name", authHeaderName)?.ifBlank { null } ?: "Authorization"
        authHeaderValue = p.getString("auth_header_value", authHeaderValue) ?: ""
        connectMsg = p.getString("connect_msg", connectMsg) ?: ""
        speakReply = p.getBoolean("speak_reply", speakReply)
        asrAppId = p.getString("asr_app_id", asrAppId) ?: ""
        asrToken = p.getString("asr_token", asrToken) ?: ""
        applyAsr()
    }

    /**
     * apply writes preferences asynchronously, but the fields and the ASR keys are already updated
     * when save returns.
     */
    fun save(context: Context) {
        context.getSharedPreferences("voice_agent", Context.MODE_PRIVATE).edit()
            .putString("ws_url", wsUrl)
            .putString("api_url", apiUrl)
            .putString("auth_header_name", authHeaderName)
            .putString("auth_header_value", authHeaderValue)
            .putString("connect_msg", connectMsg)
            .putBoolean("speak_reply", speakReply)
            .putString("asr_app_id", asrAppId)
            .putString("asr_token", asrToken)
            .apply()
        applyAsr()
    }

    private fun applyAsr() {
        DoubaoAsrClient.appKey = asrAppId
        DoubaoAsrClient.accessKey = asrToken
    }
}
