/*
 * Turns the system assist action into one manual connection request. With no running service the
 * request is dropped, and the activity never shows any UI.
 */
package com.example.voiceagent

import android.app.Activity
import android.os.Bundle

/** 系统助手入口（ASSIST）：请求一次手动 SPP 连接后立即结束。 */
class AssistActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogStore.add("助手入口 → 手动连接 FreeClip")
        VoiceAgentService.instance?.dora?.startManual()
        finish()
    }
}
