/*
 * Keeps a bounded log shared by all parts. add mirrors each message to logcat, appends a
 * timestamped line under the list's lock and posts a listener call to the main thread; snapshot
 * copies the list under the same lock.
 */
package com.example.voiceagent

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 各部件日志的汇总：Service 写入，MainActivity 通过 [listener] 在主线程刷新列表。 */
object LogStore {
    private const val MAX_LINES = 500
    private val lines = ArrayList<String>()
    private val main = Handler(Looper.getMainLooper())
    private val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /** 有新日志时在主线程调用。 */
    @Volatile var listener: (() -> Unit)? = null

    fun add(msg: String) {
        Log.i("VoiceAgent", msg)
        synchronized(lines) {
            // Formatting inside the lock also limits the shared SimpleDateFormat, which is not
            // thread-safe, to one thread at a time.
            lines += "${time.format(Date())} $msg"
            if (lines.size > MAX_LINES) lines.removeAt(0)
        }
        main.post { listener?.invoke() }
    }

    fun snapshot(): List<String> = synchronized(lines) { ArrayList(lines) }
}
