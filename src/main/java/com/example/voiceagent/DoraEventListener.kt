package com.example.voiceagent

/** DORA SPP 事件回调接口 — 解耦 DoraSppDriver 与具体业务逻辑。 */
interface DoraEventListener {
    fun onVoiceStart(trigger: String)
    fun onVoiceEnd(reason: String)
    /**
     * The default is empty, so listeners that don't track wear state need not override it.
     */
    fun onWearStateChanged(worn: Boolean) {}
}
