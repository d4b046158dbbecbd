/*
 * Holds helpers shared by the UI tests in this package, plus the Scanner tab tests. The helpers
 * give the app context, a polling wait that advances real time and the main looper together, and
 * Compose queries for text, list scrolling and stat cards. Others set up state through AppModule
 * use cases or give the scanner shadow; RefusingRadio throws on every startScan and counts the
 * calls. ScannerTest registers a user and two beacons before each test. It then checks ranged
 * values on the Scanner and Registered tabs, the buttons that open each modal, and the Start
 * Scanning button after a refused scan.
 */
package com.example.ibeaconsample.ui

import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.ibeaconsample.MainActivity
import com.example.ibeaconsample.TestBeacons
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.presentation.ui.activity.BeaconDiscoveryModal
import com.example.ibeaconsample.presentation.ui.activity.EventLogModal
import com.example.ibeaconsample.presentation.ui.activity.RegisteredBeaconsModal
import com.example.ibeaconsample.presentation.ui.activity.UUIDManagerModal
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.time.Duration

/** What the UI tests share: the app, waiting, scrolling, and the app's own calls used to set the scene. */
internal val app: Application get() = ApplicationProvider.getApplicationContext()

/** Lets the app run until [done] holds: real time for its threads, clock time for its main looper. */
internal fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
    // Up to seconds × 10 tries of 100 ms each; seconds = 10 gives 100 tries. Each try sleeps 100
    // ms of real time for the app's threads, then idles the main looper 100 ms of its clock, so
    // posted and delayed main-thread work runs.
    repeat(seconds * 10) {
        if (done()) return
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    // One last check after the final advance, so a condition met on that last step still passes.
    assertTrue("not reached within $seconds s", done())
}

/**
 * fetchSemanticsNodes returns a list instead of asserting, so an absent text gives false rather
 * than an exception.
 */
internal fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

/** Whether [text] is in the screen's list, scrolled into view. */
internal fun ComposeTestRule.listShows(text: String) = runCatching { scrollTo(text) }.isSuccess

/** Scrolls the screen's list until the node with [text] is in view, and returns it. */
internal fun ComposeTestRule.scrollTo(text: String): SemanticsNodeInteraction {
    // Scrolls the first scrollable node to a match so that a lazy list composes it. If the screen
    // has several scrollable nodes, only the first is searched. performScrollTo then brings the
    // node into view, or fails if it is absent.
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
    return onNodeWithText(text).performScrollTo()
}

/** The value shown on the Scanner tab's stat card labelled [label]. */
internal fun ComposeTestRule.stat(label: String) =
    onNode(hasAnySibling(hasText(label)) and !hasText(label) and !hasClickAction())

/**
 * getOrThrow makes a failed registration fail the calling test during setup.
 */
internal fun registerUser(nickname: String = "테스터") =
    runBlocking { AppModule.provideRegisterUserUseCase(app)(nickname).getOrThrow() }

/**
 * Major and minor come from the caller. The uuid is UUID_1, and rssi -60 and distance 1.0 only
 * fill BeaconInfo.
 */
internal fun registerBeacon(major: Int, minor: Int, alias: String = "") = runBlocking {
    AppModule.provideRegisterBeaconUseCase(app)(BeaconInfo(TestBeacons.UUID_1, major, minor, -60, 1.0), alias)
}

/**
 * Looked up on each access from the app's Bluetooth adapter, so tests see the shadow currently in
 * use.
 */
internal val radio: ShadowBluetoothLeScanner
    get() = shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner)

/** A radio that refuses to scan, as it does without the Bluetooth scan permission. */
@Implements(BluetoothLeScanner::class)
class RefusingRadio : ShadowBluetoothLeScanner() {
    @Implementation
    override fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback?) {
        // Counted before throwing, so tests can wait on the count as proof that a scan was
        // attempted.
        refusals++
        throw SecurityException("Need android.permission.BLUETOOTH_SCAN permission")
    }

    companion object {
        /**
         * Held in the companion object, so the count lasts across instances and is never reset
         * here. Tests only check that it is above zero.
         */
        var refusals = 0
    }
}

@RunWith(RobolectricTestRunner::class)
class ScannerTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: ApiServerStub

    @Before
    fun setUp() {
        // Each test starts with a registered user and beacons 1:2 "Entrance" and 1:3 "Exit", all
        // stored before launch.
        server = Phone.start()
        registerUser()
        registerBeacon(1, 2, "Entrance")
        registerBeacon(1, 3, "Exit")
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun scannerTabShowsCountsAndTheClosestRangedBeacon() {
        // The radio hears beacon 1:2 (registered) and 9:9 (not registered); ranging starts with the Scanner tab.
        radio.addScanResult(TestBeacons.iBeacon(1, 2, rssi = -60))
        // 9:9 is louder but not registered, so Nearby counts only 1:2.
        radio.addScanResult(TestBeacons.iBeacon(9, 9, rssi = -40))
        ActivityScenario.launch(MainActivity::class.java).use {
            waitUntil { compose.listShows("Entrance") }
            compose.onNodeWithText("Entrance").assertIsDisplayed()
            compose.stat("Registered").assertTextEquals("2")
            compose.stat("Nearby").assertTextEquals("1")
            compose.onNodeWithText("-60 dBm").assertIsDisplayed()
        }
    }

    @Test
    fun scannerButtonsOpenTheModalsAndTheUuidManagerShowsTheDefaultUuid() {
        val started = shadowOf(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Ranging runs while beacons are registered: the button stops it, then opens discovery.
            waitUntil { compose.listShows("Stop Scanning") }
            compose.onNodeWithText("Stop Scanning").performClick()
            compose.onNodeWithText("Start Scanning").performClick()
            assertEquals(BeaconDiscoveryModal::class.java.name, started.nextStartedActivity.component?.className)
            compose.scrollTo("Registered (2)").performClick()
            assertEquals(RegisteredBeaconsModal::class.java.name, started.nextStartedActivity.component?.className)
            compose.onNodeWithText("Event Log").performClick()
            assertEquals(EventLogModal::class.java.name, started.nextStartedActivity.component?.className)
            compose.scrollTo("UUID Manager").performClick()
        }
        // Read after the activity has closed. The intent it sent is relaunched on its own as
        // UUIDManagerModal.
        val uuidManager = started.nextStartedActivity
        assertEquals(UUIDManagerModal::class.java.name, uuidManager.component?.className)
        ActivityScenario.launch<UUIDManagerModal>(uuidManager).use {
            compose.onNodeWithText("1 UUIDs configured").assertIsDisplayed()
            compose.onNodeWithText(TestBeacons.UUID_1).assertIsDisplayed()
            compose.onNodeWithText("DEFAULT").assertIsDisplayed()
            // With only the default UUID configured, deleting it is disabled.
            compose.onNodeWithContentDescription("Delete UUID").assertIsNotEnabled()
        }
    }

    /**
     * Replaces the scanner shadow for this test only, so every scan is refused.
     */
    @Test
    @Config(shadows = [RefusingRadio::class])
    fun aRefusedScanEndsRangingAndOffersToStartAgain() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // After the refusal, ranging has ended and the screen offers Start Scanning again.
            waitUntil { RefusingRadio.refusals > 0 }
            compose.scrollTo("Start Scanning").assertIsDisplayed()
        }
    }

    @Test
    fun registeredTabListsBeaconsWithTheirRangingValues() {
        radio.addScanResult(TestBeacons.iBeacon(1, 3, rssi = -72))
        ActivityScenario.launch(MainActivity::class.java).use {
            // hasClickAction picks the Registered tab button rather than the stat label.
            compose.onNode(hasText("Registered") and hasClickAction()).performClick()
            // -72 dBm comes from beacon 1:3, "Exit". The wait proves the Registered tab shows
            // ranged values.
            waitUntil { compose.listShows("-72 dBm") }
            compose.onNodeWithText("2 beacons monitored").assertIsDisplayed()
            compose.scrollTo("Exit").assertIsDisplayed()
            compose.scrollTo("Entrance").assertIsDisplayed()
        }
    }
}
