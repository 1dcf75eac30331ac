/*
 * Inflates each view-binding class the app uses and checks that the generated fields are bound to
 * the ids the activities look up, so a renamed layout id fails here.
 */
package com.example.voiceagent

import android.view.LayoutInflater
import android.widget.LinearLayout
import com.example.voiceagent.databinding.ActivityMainBinding
import com.example.voiceagent.databinding.ActivitySettingsBinding
import com.example.voiceagent.databinding.ItemLogBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    private val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())

    @Test
    fun eachLayoutInflatesThroughItsBinding() {
        val main = ActivityMainBinding.inflate(inflater)
        assertEquals(R.id.rvLog, main.rvLog.id)
        assertEquals(R.id.cbUseFreeClip, main.cbUseFreeClip.id)
        val settings = ActivitySettingsBinding.inflate(inflater)
        assertEquals(R.id.btnSaveAll, settings.btnSaveAll.id)
        assertEquals(R.id.spTtsEngine, settings.spTtsEngine.id)
        val parent = LinearLayout(RuntimeEnvironment.getApplication())
        // attachToParent true adds the row to parent, which the last assertion checks.
        val item = ItemLogBinding.inflate(inflater, parent, true)
        // The log row layout's root is itself the TextView, so both fields are the same object.
        assertSame(item.root, item.tvLogItem)
        assertSame(parent, item.root.parent)
    }
}
