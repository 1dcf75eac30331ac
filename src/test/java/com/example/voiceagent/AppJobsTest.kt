/*
 * Drives the app end to end under Robolectric. Each test starts the service through the shared
 * Harness and works the real activities, the tile and the assist entry by clicking views. Outcomes
 * are checked through preferences, the log, spoken text, started intents and the fake agent
 * server. Waits for network results go through waitFor, and time-driven UI such as MainActivity's
 * one-second tick goes through advance. tearDown stops the Harness after every test.
 */
package com.example.voiceagent

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.provider.Settings
import android.service.quicksettings.Tile
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.voiceagent.stubs.FakeAgentServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val h = Harness()
    private val prefs = h.app.getSharedPreferences("voice_agent", Context.MODE_PRIVATE)

    @After fun tearDown() = h.stop()

    /**
     * Looks up a view and fails the test at once with a NullPointerException if the id is absent.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!

    @Test
    fun launcherStartsTheServiceWhichBuildsEveryPart() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric only records startForegroundService instead of creating the service, so the
        // test checks the recorded intent and then starts the service itself.
        val started = shadowOf(h.app).nextStartedService
        assertEquals(VoiceAgentService::class.java.name, started.component!!.className)
        val svc = h.startService()
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        h.waitFor("WebSocket open") { h.agent.openSockets == 1 && svc.ws.isConnected }
        // One period of MainActivity's tick, so the status lines have been redrawn before they are
        // read.
        h.advance(1000)
        assertEquals("WebSocket: 已连接", main.v<TextView>(R.id.tvWsStatus).text.toString())
        // With the toggle never set, the connection manager reports not connected while TTS is
        // already ready.
        assertEquals("FreeClip: 未连接 | TTS: 就绪", main.v<TextView>(R.id.tvDiag).text.toString())
        assertTrue(main.v<RecyclerView>(R.id.rvLog).adapter!!.itemCount > 0)
    }

    @Test
    fun mainScreenControlsDoTheirJobs() {
        val svc = h.startService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drops the service start recorded by MainActivity.onCreate.
        shadowOf(h.app).clearStartedServices()
        fun click(id: Int) = main.v<View>(id).performClick()
        fun next() = shadowOf(main).nextStartedActivity

        click(R.id.cbUseFreeClip)
        assertTrue(main.v<CheckBox>(R.id.cbUseFreeClip).isChecked)
        assertTrue(prefs.getBoolean("use_freeclip_2", false))
        // The preference write and this log line come from the connection manager, which the
        // CheckBox listener reaches.
        assertTrue(h.logged("A2DP 轮询启动"))
        click(R.id.cbUseFreeClip)
        assertFalse(prefs.getBoolean("use_freeclip_2", true))

        click(R.id.btnCopyLog)
        val clip = h.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertTrue(clip.contains("服务已启动"))

        click(R.id.btnPauseLog)
        val rv = main.v<RecyclerView>(R.id.rvLog)
        // The log keeps its last 500 lines, so the list's last line, not its length, shows an update.
        fun lastShown(): String {
            @Suppress("UNCHECKED_CAST") val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            // Binds a fresh holder to the last position, which reads the adapter's current
            // snapshot rather than what is on screen.
            val holder = a.createViewHolder(rv, 0).also { a.bindViewHolder(it, a.itemCount - 1) }
            return holder.itemView.findViewById<TextView>(R.id.tvLogItem)!!.text.toString()
        }
        val shown = lastShown()
        // Produces a new log line while the list is paused.
        svc.onWearStateChanged(false)
        h.advance(10)
        assertEquals(shown, lastShown())
        assertEquals("继续日志", main.v<Button>(R.id.btnPauseLog).text.toString())
        click(R.id.btnPauseLog)
        // Resuming takes a fresh snapshot, so the line logged during the pause is now last.
        assertTrue(lastShown().endsWith("佩戴状态: 未佩戴"))

        click(R.id.btnSettings)
        assertEquals(SettingsActivity::class.java.name, next().component!!.className)
        click(R.id.btnBattery)
        next().let {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
            assertEquals("package:${h.app.packageName}", it.dataString)
        }
        click(R.id.btnSetAssist)
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, next().action)
        click(R.id.btnAddTile)
        // Every branch of requestAddTile logs a line containing this word, so the check holds on
        // any API level and whether or not the request throws.
        assertTrue(h.logged("磁贴"))
    }

    @Test
    fun settingsLoadSaveAndApply() {
        val svc = h.startService()
        h.waitFor("first WebSocket") { h.agent.openSockets == 1 }
        // A fake TTS engine is registered before the activity is built, so the spinner lists the
        // default plus this one.
        val engine = ServiceInfo().apply { packageName = "com.example.tts"; name = "Engine"; applicationInfo = ApplicationInfo().apply { packageName = "com.example.tts" } }
        shadowOf(h.app.packageManager).addResolveInfoForIntent(
            Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), ResolveInfo().apply { serviceInfo = engine })
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val wsUrl = settings.v<EditText>(R.id.etWsUrl)
        assertEquals(h.agent.wsUrl, wsUrl.text.toString())
        assertEquals(h.asr.accessKey, settings.v<EditText>(R.id.etAsrToken).text.toString())
        assertTrue(settings.v<TextView>(R.id.tvTtsDiag).text.startsWith("TTS 就绪"))

        // The second server is built with the header name and value that are then typed into the
        // form.
        val other = FakeAgentServer("X-Token", "second").apply { start() }
        wsUrl.setText(other.wsUrl)
        settings.v<EditText>(R.id.etAuthHeaderName).setText("X-Token")
        settings.v<EditText>(R.id.etAuthHeaderValue).setText("second")
        settings.v<Switch>(R.id.swSpeakReply).isChecked = false
        settings.v<Button>(R.id.btnSaveAll).performClick()
        // Saving makes the service drop its client and connect to the new URL with the new header.
        h.waitFor("WebSocket on the new URL") { other.openSockets == 1 && svc.ws.isConnected }
        assertEquals(other.wsUrl, prefs.getString("ws_url", null))
        assertFalse(prefs.getBoolean("speak_reply", true))

        val spinner = settings.v<Spinner>(R.id.spTtsEngine)
        assertEquals(2, spinner.adapter.count)
        spinner.setSelection(1)
        h.advance(10)
        // The activity never writes tts_engine, so this checks the write made through
        // switchEngine.
        assertEquals("com.example.tts", prefs.getString("tts_engine", null))

        settings.v<Button>(R.id.btnTestTts).performClick()
        h.advance(10)
        assertTrue(h.spoken().isNotEmpty())
        settings.v<Button>(R.id.btnTtsSettings).performClick()
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(settings).nextStartedActivity.action)
    }

    @Test
    fun agentRepliesAreSpokenWhenSpeakRepliesIsOn() {
        h.startService()
        h.waitFor("WebSocket open") { h.agent.openSockets == 1 && h.service.tts.isReady }
        h.agent.push("text", "你好")
        h.waitFor("reply spoken") { "你好" in h.spoken() }
        h.agent.push("tool", "工具完成")
        h.waitFor("tool reply spoken") { "工具完成" in h.spoken() }
        // Set directly without saving; onReply reads the field on each reply.
        ServerConfig.speakReply = false
        h.agent.push("text", "不要说")
        // Nothing is spoken that could be waited for, so the wait is on the reply's log line
        // before speech is checked.
        h.waitFor("reply logged") { h.logged("回复: 不要说") }
        assertFalse("不要说" in h.spoken())
    }

    @Test
    fun tileTogglesFreeClip() {
        h.startService()
        val tile = Robolectric.buildService(PittyTileService::class.java).create().get()
        tile.onStartListening()
        // There is no saved preference yet, so the tile starts inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertTrue(prefs.getBoolean("use_freeclip_2", false))
        // With the service running, the click goes through the connection manager, which is what
        // logs this line.
        assertTrue(h.logged("FreeClip 开关=true"))
        tile.onClick()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun assistActionAsksForAConnection() {
        // Set before startService so that the connection manager's init sees the toggle on.
        h.useFreeClip(true)
        val svc = h.startService()
        h.earbuds.pair()
        val intent = Intent(Intent.ACTION_ASSIST).setPackage(h.app.packageName)
        // Resolving the assist intent checks that the manifest routes ACTION_ASSIST to
        // AssistActivity.
        val resolved = h.app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(AssistActivity::class.java.name, resolved.name)
        val assist = Robolectric.buildActivity(AssistActivity::class.java, intent.setComponent(
            ComponentName(h.app, resolved.name))).setup().get()
        // AssistActivity finishes in onCreate, so the connection is awaited afterwards.
        assertTrue(assist.isFinishing)
        h.waitFor("manual SPP connection") { svc.dora.isConnected }
    }
}
