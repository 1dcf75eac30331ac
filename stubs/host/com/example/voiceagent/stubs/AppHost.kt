// Stand-in for Android itself, for the start command (see README): runs the app in Robolectric
// with the stand-ins in this folder, creates whatever activity or service the app starts, keeps
// Robolectric's clock in step with the wall clock, prints each new log line, and reads commands
// from standard input until EOF.
package com.example.voiceagent.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.service.quicksettings.IQSTileService
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.example.voiceagent.DoubaoAsrClient
import com.example.voiceagent.MainActivity
import com.example.voiceagent.ServerConfig
import java.io.BufferedReader
import java.io.File
import java.io.PrintStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

object Host {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore.runClasses(HostSession::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostSession {
    @Test
    fun run() = AppHost(System.out).run(System.`in`.bufferedReader())
}

/**
 * Saves the two servers' URLs and credentials into the app's settings, points the ASR client at
 * its server, and grants the permissions that the user would.
 */
fun useServers(app: Application, agent: FakeAgentServer, asr: FakeAsrServer) {
    DoubaoAsrClient.endpoint = asr.url
    ServerConfig.wsUrl = agent.wsUrl
    ServerConfig.apiUrl = agent.apiUrl
    ServerConfig.authHeaderName = agent.authHeaderName
    ServerConfig.authHeaderValue = agent.authHeaderValue
    ServerConfig.asrAppId = asr.appKey
    ServerConfig.asrToken = asr.accessKey
    ServerConfig.save(app)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
}

class AppHost(private val out: PrintStream) {
    private val app = RuntimeEnvironment.getApplication()
    private val agent = FakeAgentServer("Authorization", "Bearer local-agent-token")
    private val asr = FakeAsrServer("local-asr-app", "local-asr-token")
    private val earbuds = FakeEarbuds { out.println(it) }
    private val activities = ArrayDeque<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var tileService: TileService? = null
    private var tilePanel: IQSTileService? = null
    private var lastTick = System.nanoTime()
    private var printed = 0
    private var engine: TextToSpeech? = null
    private var spoken = 0

    fun run(input: BufferedReader) {
        start()
        val commands = LinkedBlockingQueue<String>()
        Thread({
            input.lineSequence().forEach { commands.put(it) }
            commands.put(EOF)
        }, "stdin").apply { isDaemon = true }.start()
        var busyUntil = 0L
        while (true) {
            pump()
            if (System.currentTimeMillis() < busyUntil) { Thread.sleep(10); continue }
            val cmd = commands.poll(10, TimeUnit.MILLISECONDS)?.trim() ?: continue
            if (cmd == EOF) break
            if (cmd.isEmpty()) continue
            out.println("> $cmd")
            busyUntil = try { execute(cmd) } catch (t: Throwable) { out.println("! ${t.message}"); 0L }
        }
        pump()
    }

    private fun start() {
        agent.start()
        asr.start()
        useServers(app, agent, asr)
        app.getSharedPreferences("voice_agent", Context.MODE_PRIVATE).edit().putBoolean("use_freeclip_2", true).commit()
        earbuds.pair()
        out.println("agent: ${agent.wsUrl} ${agent.apiUrl}; asr: ${asr.url}; earbuds: ${FakeEarbuds.NAME} ${FakeEarbuds.ADDRESS}")
        launch(Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Runs one command; returns the wall time until which no other command runs. */
    private fun execute(line: String): Long {
        val parts = line.split(" ", limit = 3)
        val arg = line.substringAfter(" ", "")
        when (parts[0]) {
            "tap" -> view(parts[1]).performClick()
            "type" -> (view(parts[1]) as EditText).setText(parts.getOrElse(2) { "" })
            "back" -> top().onBackPressed()
            "screen" -> dump(top().window.decorView)
            "shot" -> shot(File(arg))
            "wait" -> return System.currentTimeMillis() + arg.toLong()
            "press" -> earbuds.press()
            "release" -> earbuds.release()
            "end" -> earbuds.end()
            "say" -> earbuds.say(arg)
            "wake" -> earbuds.wake(parts[1], parts[2].toFloat())
            "worn" -> earbuds.worn(parts[1] == "1")
            "tile" -> tile()
            "assist" -> app.startActivity(Intent(Intent.ACTION_ASSIST).setPackage(app.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "away" -> earbuds.away()
            "near" -> earbuds.near()
            "push" -> agent.push(parts[1], parts.getOrElse(2) { "" })
            else -> out.println("! unknown command: ${parts[0]}")
        }
        return 0L
    }

    /** Keeps the main looper's clock in step with the wall clock and plays Android's part. */
    private fun pump() {
        val now = System.nanoTime()
        ShadowLooper.idleMainLooper(TimeUnit.NANOSECONDS.toMillis(now - lastTick), TimeUnit.MILLISECONDS)
        lastTick = now
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            // A service object is created on its first start and kept under its class name. A
            // later start therefore reaches the same instance without a new onCreate even after
            // the app has stopped it, whereas Android creates a stopped service again.
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create()
            }
            // Every start is delivered with flags 0 and start id 1, while Android gives each
            // further start of a running service a higher start id.
            controller.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            val target = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
                ?.let { android.content.ComponentName(it.packageName, it.name) }
            // Only the app's own activities are launched. A screen of another app or of the system
            // is just printed, where Android would show it.
            if (target?.packageName == app.packageName) launch(intent.setComponent(target))
            else out.println("(system screen: ${intent.action} ${intent.data ?: ""})")
        }
        while (activities.isNotEmpty() && activities.last().get().isFinishing) {
            activities.removeLast().pause().stop().destroy()
            activities.lastOrNull()?.restart()?.resume()
        }
        val logs = ShadowLog.getLogsForTag("VoiceAgent")
        while (printed < logs.size) out.println("log: ${logs[printed++].msg}")
        printSpoken()
    }

    /** Prints what the TTS engine (ShadowTtsEngine) speaks. */
    private fun printSpoken() {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        if (tts !== engine) { engine = tts; spoken = 0 }
        val texts = shadowOf(tts).spokenTextList
        while (spoken < texts.size) out.println("tts: ${texts[spoken++]}")
    }

    /**
     * The system's quick-settings panel: binds the manifest's tile service once, then, through the
     * binder it returns, starts listening and clicks the tile. The panel's own binder (IQSService)
     * is a bare Binder with no tile to hand over; Robolectric's TileService keeps the tile.
     */
    private fun tile() {
        if (tilePanel == null) {
            val info = app.packageManager.resolveService(
                Intent(TileService.ACTION_QS_TILE).setPackage(app.packageName), 0)!!.serviceInfo
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(info.name) as Class<out TileService>).create().get()
            val bind = Intent(TileService.ACTION_QS_TILE)
                .putExtras(Bundle().apply { putBinder("service", Binder()); putBinder("token", Binder()) })
            tileService = service
            tilePanel = IQSTileService.Stub.asInterface(service.onBind(bind))
        }
        val panel = tilePanel!!
        panel.onStartListening()
        panel.onClick(Binder())
        shadowOf(Looper.getMainLooper()).idle()
        out.println("tile: ${if (tileService!!.qsTile.state == Tile.STATE_ACTIVE) "active" else "inactive"}")
        panel.onStopListening()
    }

    private fun launch(intent: Intent) {
        activities.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        activities.addLast(Robolectric.buildActivity(cls, intent).setup())
    }

    private fun top(): Activity = activities.lastOrNull()?.get() ?: error("no activity")

    private fun view(id: String): View {
        val resId = app.resources.getIdentifier(id, "id", app.packageName)
        return top().findViewById(resId) ?: error("no view $id")
    }

    private fun dump(v: View) {
        if (!v.isShown) return
        val id = if (v.id > 0) runCatching { app.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = when (v) {
            is CompoundButton -> "${v.text} [${if (v.isChecked) "on" else "off"}]"
            is EditText -> "${v.text} (${v.hint ?: ""})"
            is TextView -> v.text
            is Spinner -> v.selectedItem?.toString()
            else -> null
        }
        if (text != null) out.println("  ${id ?: "-"}: $text")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i))
    }

    private fun shot(file: File) {
        val v = top().window.decorView
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out.println("(wrote ${file.absolutePath} ${v.width}x${v.height})")
    }

    private companion object {
        const val EOF = "\u0000EOF"
    }
}
