/*
 * Hands scan batches to the OS-level scan's PendingIntent, as the radio would. Checks how the
 * wake-up path turns them into a service notification, server reports, Room entry events, ranged
 * states and a service start. setUp registers a user, registers beacons 1-1 (Entrance) and 1-2
 * (Office) under TestBeacons.UUID_1, and starts monitoring, which registers the scan that Rig.hear
 * delivers to. Results the scan's filters reject never reach the app. Reports and Room writes
 * finish on background threads, hence waitFor and settle before those checks.
 */
package com.example.ibeaconsample.background

import android.app.Notification
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import com.example.ibeaconsample.TestBeacons
import com.example.ibeaconsample.TestBeacons.iBeacon
import com.example.ibeaconsample.data.api.model.BeaconListItem
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.EventType
import com.example.ibeaconsample.domain.model.RegisteredBeacon.MonitoringState
import com.example.ibeaconsample.presentation.receiver.BeaconWakeUpReceiver
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService.Companion.ACTION_BEACON_DETECTED
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService.Companion.ACTION_START_MONITORING
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService.Companion.ACTION_STOP_MONITORING
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.ibeaconsample.data", "com.example.ibeaconsample.domain", "com.example.ibeaconsample.presentation"])
class WakeUpReceiverTest {

    private val rig = Rig()
    /**
     * Kept so a test can send the running service further commands, such as the stop action.
     */
    private lateinit var service: ServiceController<BeaconMonitoringService>
    /**
     * Identifiers in the UUID-major-minor form that the Room events carry.
     */
    private val entrance = "${TestBeacons.UUID_1}-1-1"
    private val office = "${TestBeacons.UUID_1}-1-2"

    @Before
    fun setUp() {
        rig.registerUser()
        rig.registerBeacon(1, 1, "Entrance")
        rig.registerBeacon(1, 2, "Office")
        service = rig.startService(ACTION_START_MONITORING)
    }

    @After
    fun tearDown() = rig.close()

    @Test
    fun scanResultsFromTheOsReportTheClosestRegisteredBeacon() {
        // The strongest two results are an unregistered 9-9 at -40 and Entrance's numbers under an
        // unknown UUID at -30. Entrance at -55 must still win over Office at -80 as the closest
        // registered beacon.
        rig.hear(iBeacon(1, 2, -80), iBeacon(1, 1, -55), iBeacon(9, 9, -40), iBeacon(1, 1, -30, STRANGER_UUID))

        val shown = rig.serviceNotification()!!.extras
        assertEquals("비콘 탐색 - Entrance", shown.getString(Notification.EXTRA_TITLE))
        // The body text ends with the winner's RSSI.
        assertTrue(shown.getString(Notification.EXTRA_TEXT)!!.endsWith("신호: -55dBm"))
        assertTrue("가장 가까운 비콘 변경됨" in rig.titles())
        // One report, for Entrance only, although both registered beacons were heard.
        rig.waitFor { rig.server.reports.isNotEmpty() }
        val report = rig.server.reports.single()
        assertEquals(listOf("tester_a", TestBeacons.UUID_1, "1", "1"), listOf(report.nickName, report.beaconUuid, report.beaconMajor, report.beaconMinor))
        // Each registered beacon heard gets one BEACON_ENTERED event and the INSIDE state.
        rig.waitFor { rig.events().size == 2 }
        assertEquals(setOf(entrance, office), rig.events().filter { it.type == EventType.BEACON_ENTERED }.map { it.beaconIdentifier }.toSet())
        assertEquals(listOf(MonitoringState.INSIDE, MonitoringState.INSIDE), rig.ranged().map { it.monitoringState })
        // The receiver also asks for a service start with the detected action.
        assertEquals(ACTION_BEACON_DETECTED, rig.nextStartedService()!!.action)

        // Still in range: no second entry.
        rig.advance(1)
        // One second later both beacons are still heard. After settle the event count stays at
        // two, so staying in range logs no second entry.
        rig.hear(iBeacon(1, 1, -56), iBeacon(1, 2, -81))
        rig.settle()
        assertEquals(2, rig.events().size)
    }

    @Test
    fun theClosestBeaconIsReportedAgainEveryTenSeconds() {
        rig.hear(iBeacon(1, 1, -55))
        rig.waitFor { rig.server.reports.size == 1 }
        // The second batch, 5 s after the first report, falls inside the 10 s period and is not
        // reported.
        rig.advance(5)
        rig.hear(iBeacon(1, 1, -57))
        // At 11 s the period has passed, so the third batch produces the second report.
        rig.advance(6)
        rig.hear(iBeacon(1, 1, -56))

        rig.waitFor { rig.server.reports.size == 2 }
        rig.settle()
        assertEquals(listOf("1", "1"), rig.server.reports.map { it.beaconMinor })
        assertTrue("10초 주기 위치 리포트" in rig.titles())
    }

    @Test
    fun devTogglesOffSkipTheReportAndTheDevNotifications() {
        // commit writes synchronously, so the receiver sees both toggles switched off before the
        // batch arrives.
        rig.app.getSharedPreferences("dev_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("api_enabled", false).putBoolean("notification_enabled", false).commit()

        rig.hear(iBeacon(1, 1, -55))

        // The service notification is still updated, and it is the only notification.
        assertEquals("비콘 탐색 - Entrance", rig.serviceNotification()!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(1, rig.notifications.allNotifications.size)
        rig.settle()
        assertTrue(rig.server.reports.isEmpty())
        // The detector still saved the closest beacon, in a pipe-separated UUID|major|minor|…
        // form.
        val saved = rig.app.getSharedPreferences("closest_beacon_detector_prefs", Context.MODE_PRIVATE).getString("last_closest_beacon", "")
        assertTrue(saved!!.startsWith("${TestBeacons.UUID_1}|1|1|"))
    }

    @Test
    fun prodModeReportsWithoutDevNotifications() {
        // The property is set before AppModule.clear, so the providers built afterwards see
        // production mode. finally restores dev mode for the tests that share this JVM.
        System.setProperty("ibeacon.devMode", "false")
        try {
            AppModule.clear()
            rig.server.beacons = listOf(BeaconListItem(TestBeacons.UUID_1, "1", "1", "Entrance"))
            // Production beacons come from the stub server's list through the API and go into
            // beacon storage before monitoring starts.
            AppModule.provideBeaconStorage(rig.app).setBeacons(
                runBlocking { AppModule.provideLoadProductionBeaconsUseCase(rig.app).loadFromApi() }.getOrThrow())
            rig.startService(ACTION_START_MONITORING)

            rig.hear(iBeacon(1, 1, -55))

            // Only the service notification appears, with no dev notifications, and the report is
            // still sent.
            assertEquals(listOf("비콘 탐색 - Entrance"), rig.titles())
            rig.waitFor { rig.server.reports.isNotEmpty() }
            assertEquals("1", rig.server.reports.single().beaconMinor)
        } finally {
            System.setProperty("ibeacon.devMode", "true")
        }
    }

    @Test
    fun withoutTheBatteryExemptionTheServiceIsNotWoken() {
        val powerManager = rig.app.getSystemService(PowerManager::class.java)
        // Without the battery exemption the receiver must not start the service, but the detection
        // is still reported exactly once.
        shadowOf(powerManager).setIgnoringBatteryOptimizations(rig.app.packageName, false)

        rig.hear(iBeacon(1, 1, -55))

        assertNull(rig.nextStartedService())
        rig.waitFor { rig.server.reports.isNotEmpty() }
        assertEquals(1, rig.server.reports.size)
    }

    @Test
    fun nothingHappensWhileMonitoringIsOff() {
        // Captured before the stop, so a batch can still be sent to the scan's PendingIntent after
        // the stop.
        val scan = rig.osScans.single()
        service.withIntent(rig.serviceIntent(ACTION_STOP_MONITORING)).startCommand(0, 2)
        // Targets BeaconWakeUpReceiver directly with a boot broadcast while monitoring is off.
        rig.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(rig.app, BeaconWakeUpReceiver::class.java))

        // A last batch the OS had queued for the stopped scan.
        scan.pendingIntent()!!.send(rig.app, 0, Intent().putParcelableArrayListExtra(
            BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(iBeacon(1, 1, -55))))
        rig.idle()
        rig.settle()

        assertNull(rig.serviceNotification())
        assertTrue(rig.notifications.allNotifications.isEmpty())
        assertTrue(rig.server.reports.isEmpty())
        assertTrue(rig.events().isEmpty())
        assertNull(rig.nextStartedService())
    }
}
