/*
 * Checks that the two developer toggles on the Settings screen, switched off in one launch of
 * MainActivity, are still off after AppModule is cleared and the activity is launched again. setUp
 * starts a fresh stub server through Phone.start before registering, and tearDown stops it.
 */
package com.example.ibeaconsample.ui

import android.content.Context
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.ibeaconsample.MainActivity
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.stubs.ApiServerStub
import com.example.ibeaconsample.stubs.Phone
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: ApiServerStub

    @Before
    fun setUp() {
        server = Phone.start()
        registerUser()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Opens Settings through the clickable node with that text, scrolls to the server-sending
     * section and returns every toggleable node on screen.
     */
    private fun openSettingsToggles() = compose.run {
        onNode(hasText("Settings") and hasClickAction()).performClick()
        scrollTo("서버 전송")
        onAllNodes(isToggleable())
    }

    @Test
    fun devTogglesAreKeptAcrossARestart() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val toggles = openSettingsToggles() // notification, then API
            toggles[0].assertIsOn().performClick()
            toggles[1].assertIsOn().performClick()
            val prefs = app.getSharedPreferences("dev_settings", Context.MODE_PRIVATE)
            // Each key defaults to true, so a missing key counts as still on and the wait only
            // ends once both writes are stored.
            waitUntil { !prefs.getBoolean("notification_enabled", true) && !prefs.getBoolean("api_enabled", true) }
        }
        // Cleared between launches so the second launch does not start from the first launch's
        // AppModule state.
        AppModule.clear()
        ActivityScenario.launch(MainActivity::class.java).use {
            val toggles = openSettingsToggles()
            toggles[0].assertIsOff()
            toggles[1].assertIsOff()
        }
    }
}
