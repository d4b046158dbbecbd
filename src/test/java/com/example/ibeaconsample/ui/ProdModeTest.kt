/*
 * Runs MainActivity with the system property ibeacon.devMode set to "false". The ApiServerStub
 * serves a beacon list, and a user is registered first. On start, the list is fetched, stored with
 * aliases, cached, and the monitoring service is started. A server error shows a retry that loads
 * the list once the server answers. The Settings refresh replaces the stored list with the
 * server's new one. The property's earlier value is put back after each test.
 */
package com.example.ibeaconsample.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.ibeaconsample.MainActivity
import com.example.ibeaconsample.TestBeacons
import com.example.ibeaconsample.data.api.model.BeaconListItem
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService
import com.example.ibeaconsample.stubs.ApiServerStub
import com.example.ibeaconsample.stubs.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Prod mode: the beacon list comes from the server, not from scanning. */
@RunWith(RobolectricTestRunner::class)
class ProdModeTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: ApiServerStub
    /**
     * The earlier value is read when the test instance is built, so tearDown can restore it, or
     * clear it if it was unset.
     */
    private val devMode = System.getProperty("ibeacon.devMode")
    /**
     * Provided anew on each access, so it always reads through AppModule's current storage.
     */
    private val storage get() = AppModule.provideBeaconStorage(app)

    /**
     * Each item has major "1", the given minor as a string, and alias "Room <minor>". beacons(1,
     * 2) gives two items.
     */
    private fun beacons(vararg minors: Int) = minors.map { BeaconListItem(TestBeacons.UUID_1, "1", "$it", "Room $it") }

    @Before
    fun setUp() {
        // Set before the server starts and the activity launches.
        System.setProperty("ibeacon.devMode", "false")
        server = Phone.start()
        server.beacons = beacons(1, 2)
        // Registered before launch, so MainActivity opens past the nickname screen.
        registerUser()
    }

    @After
    fun tearDown() {
        server.stop()
        if (devMode == null) System.clearProperty("ibeacon.devMode") else System.setProperty("ibeacon.devMode", devMode)
    }

    @Test
    fun startLoadsTheServersBeaconListAndCachesIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The list arrives asynchronously, so the test waits on storage rather than the
            // screen.
            waitUntil { storage.getBeacons().size == 2 }
            compose.stat("Registered").assertTextEquals("2")
            assertEquals(listOf("Room 1", "Room 2"), storage.getBeacons().map { it.alias })
            assertEquals(2, AppModule.provideBeaconCacheRepository(app).loadCachedBeacons()?.size)
            // The next started service must be BeaconMonitoringService with its start action.
            shadowOf(app).nextStartedService.let {
                assertEquals(BeaconMonitoringService::class.java.name, it.component?.className)
                assertEquals(BeaconMonitoringService.ACTION_START_MONITORING, it.action)
            }
        }
    }

    @Test
    fun serverFailureShowsRetryWhichLoadsTheList() {
        // While this is set, the beacon list request fails with status 500.
        server.beaconListFailureStatus = 500
        ActivityScenario.launch(MainActivity::class.java).use {
            waitUntil { compose.shows("다시 시도") }
            compose.onNodeWithText("다시 시도").assertIsDisplayed()
            // Cleared before the retry click, so the retried request succeeds. The retry text then
            // disappears and two beacons are stored.
            server.beaconListFailureStatus = null
            compose.onNodeWithText("다시 시도").performClick()
            waitUntil { !compose.shows("다시 시도") }
            assertEquals(2, storage.getBeacons().size)
        }
    }

    @Test
    fun settingsRefreshLoadsTheServersNewList() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitUntil { storage.getBeacons().size == 2 }
            // The server now serves three beacons, but storage keeps two until the refresh is
            // confirmed.
            server.beacons = beacons(1, 2, 3)
            // hasClickAction picks the Settings tab button from any other text that reads
            // Settings.
            compose.onNode(hasText("Settings") and hasClickAction()).performClick()
            // In prod mode this dev toggle is absent from the settings screen.
            assertFalse(compose.shows("알림 표시")) // the dev toggles are hidden
            // The refresh asks for confirmation in a dialog, and the list loads only after
            // confirming.
            compose.onNodeWithContentDescription("비콘 업데이트").performClick()
            compose.onNodeWithText("비콘 동기화").assertIsDisplayed()
            compose.onNodeWithText("확인").performClick()
            waitUntil { storage.getBeacons().size == 3 }
        }
    }
}
