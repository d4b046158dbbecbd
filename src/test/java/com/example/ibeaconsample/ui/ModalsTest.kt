/*
 * Launches the three modal activities under Robolectric against the ApiServerStub that Phone.start
 * returns, and reads their screens through the Compose test rule. The discovery test feeds scan
 * results into the live scan callback, waits out the timed scan, and registers the strongest
 * beacon. The registered-beacons test lists one stored beacon and unregisters it. The event-log
 * test writes beacon and network events through the use cases, then clears each tab. The server is
 * stopped after each test.
 */
package com.example.ibeaconsample.ui

import android.bluetooth.le.ScanSettings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.ibeaconsample.TestBeacons
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.presentation.ui.activity.BeaconDiscoveryModal
import com.example.ibeaconsample.presentation.ui.activity.EventLogModal
import com.example.ibeaconsample.presentation.ui.activity.RegisteredBeaconsModal
import com.example.ibeaconsample.stubs.ApiServerStub
import com.example.ibeaconsample.stubs.Phone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModalsTest {

    /**
     * The rule creates no activity, because each test launches its own with ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: ApiServerStub

    @Before
    fun setUp() {
        server = Phone.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun discoveryListsFoundBeaconsStrongestFirstAndRegistersOne() {
        ActivityScenario.launch(BeaconDiscoveryModal::class.java).use {
            // The screen waits 300 ms by the Compose clock before scanning. This step moves that
            // clock forward, and waitUntil then lets the scan start.
            compose.mainClock.advanceTimeBy(300) // the screen starts the scan after 300 ms
            waitUntil { radio.activeScans.isNotEmpty() }
            // The discovery scan has no filter; Robolectric's shadow only feeds filtered scans, so the radio's
            // reports go straight to the app's callback.
            val callback = radio.activeScans.single().scanCallback()!!
            // The weaker beacon is sent first, so it is the screen's own sorting that puts 1:2
            // (-50) above 1:1 (-80).
            listOf(TestBeacons.iBeacon(1, 1, rssi = -80), TestBeacons.iBeacon(1, 2, rssi = -50))
                .forEach { callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
            compose.onNodeWithText("Scanning...").assertIsDisplayed()
            // Rows are gathered in semantics order. The first row's text shows which beacon is
            // listed first.
            val rows = compose.onAllNodes(hasText("Beacon (", substring = true)).fetchSemanticsNodes()
            assertEquals("Beacon (1:2)", rows.first().config[SemanticsProperties.Text].first().text)
            // The second row may be below the visible area, so it is scrolled to before the check.
            compose.scrollTo("Beacon (1:1)").assertIsDisplayed()

            // The scan runs for 10 s, so the wait allows 15. Once the result text appears, no scan
            // may still be active.
            waitUntil(seconds = 15) { compose.shows("Found 2 beacons") } // the scan lasts 10 s
            assertTrue(radio.activeScans.isEmpty())

            // The first Register button belongs to the top row, beacon 1:2. The stored identifier
            // below confirms which one was registered.
            compose.onAllNodesWithText("Register").onFirst().performClick()
            waitUntil { compose.shows("Registered") }
            compose.onNodeWithText("Registered").assertIsNotEnabled()
            // Stored identifiers take the form uuid-major-minor.
            val stored = AppModule.provideBeaconStorage(app).getBeacons().map { it.identifier }
            assertEquals(listOf("${TestBeacons.UUID_1}-1-2"), stored)
        }
    }

    @Test
    fun registeredBeaconsModalListsAndUnregisters() {
        // The beacon is stored through the use case before launch, so the modal finds it when it
        // opens.
        registerBeacon(1, 2, "Entrance")
        ActivityScenario.launch(RegisteredBeaconsModal::class.java).use {
            compose.onNodeWithText("1 beacons monitored").assertIsDisplayed()
            compose.onNodeWithText("Entrance").assertIsDisplayed()
            // After unregistering, the empty-state text appears and storage holds no beacons.
            compose.scrollTo("Unregister Beacon").performClick()
            waitUntil { compose.shows("Add beacons to start monitoring") }
            assertTrue(AppModule.provideBeaconStorage(app).getBeacons().isEmpty())
        }
    }

    @Test
    fun eventLogShowsBeaconAndNetworkEventsAndClearsEachTab() {
        runBlocking { // the database outlives a test: start from empty tables
            AppModule.provideObserveEventsUseCase(app).clearAllEvents()
            AppModule.provideObserveNetworkEventsUseCase(app).clearAllEvents()
        }
        registerUser() // one request and one response in the network log
        runBlocking { AppModule.provideLogEventUseCase(app).logBeaconEntered("Entrance", "${TestBeacons.UUID_1}-1-2") }
        ActivityScenario.launch(EventLogModal::class.java).use {
            // The beacon event is written before launch; the wait covers loading it into the list.
            waitUntil { compose.shows("비콘 영역 진입: Entrance") }
            compose.onNodeWithText("1 events recorded").assertIsDisplayed()

            // The network tab holds two entries: the request and the response from registerUser.
            compose.onNodeWithText("네트워크").performClick()
            waitUntil { compose.shows("2 events recorded") }
            compose.scrollTo("[RESPONSE]").assertIsDisplayed()
            compose.scrollTo("[REQUEST]").assertIsDisplayed()
            // Clearing the network tab must leave beacon events alone. The All tab still shows the
            // entry afterwards.
            compose.scrollTo("Clear Network Logs").performClick()
            waitUntil { compose.shows("No network logs") }

            compose.onNodeWithText("전체").performClick()
            compose.onNodeWithText("비콘 영역 진입: Entrance").assertIsDisplayed()
            compose.onNodeWithText("Clear All Events").performClick()
            waitUntil { compose.shows("No events yet") }
        }
        // Both tables are checked as empty through the use cases, not only on screen.
        runBlocking {
            assertEquals(0, AppModule.provideObserveEventsUseCase(app).getEventCount())
            assertEquals(0, AppModule.provideObserveNetworkEventsUseCase(app).getEventCount())
        }
    }
}
