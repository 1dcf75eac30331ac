package com.example.voiceagent

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherStartsService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertNotNull(started)
        val svc = Robolectric.buildService(VoiceAgentService::class.java, started).create().get()
        assertNotNull(VoiceAgentService.instance)
        svc.onDestroy()
        activity.finish()
    }
}
