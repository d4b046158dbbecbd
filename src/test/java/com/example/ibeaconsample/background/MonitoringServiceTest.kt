/*
 * Drives BeaconMonitoringService under Robolectric through a Rig. The Rig registers users and
 * beacons, starts the service with intents, and exposes the notification, OS scans, alarms,
 * monitoring flag and ranged beacons. The tests cover start-up, following the registered list,
 * refusing to start, restarts by the system or by a detection, and stopping.
 */
package com.example.ibeaconsample.background

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import com.example.ibeaconsample.TestBeacons
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.presentation.receiver.BeaconWakeUpReceiver
import com.example.ibeaconsample.presentation.receiver.NoBeaconTimeoutReceiver
import com.example.ibeaconsample.presentation.receiver.ScanKeepaliveReceiver
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService.Companion.ACTION_BEACON_DETECTED
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService.Companion.ACTION_START_MONITORING
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService.Companion.ACTION_STOP_MONITORING
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.ibeaconsample.data", "com.example.ibeaconsample.domain", "com.example.ibeaconsample.presentation"])
class MonitoringServiceTest {

    private val rig = Rig()

    @After
    fun tearDown() = rig.close()

    @Test
    fun startMonitoringRunsTheForegroundServiceTheOsScanAndTheKeepalive() {
        rig.registerUser()
        rig.registerBeacon(1, 1, "Entrance")
        rig.registerBeacon(7, 2, "Office", OTHER_UUID)

        val service = rig.startService(ACTION_START_MONITORING)

        // The service runs in the foreground under notification id 1001, and the notification
        // counts both registered beacons.
        assertEquals(1001, shadowOf(service.get()).lastForegroundNotificationId)
        val notification = rig.serviceNotification()!!
        assertEquals("비콘 모니터링 중", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("2개의 비콘을 모니터링하고 있습니다", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(rig.monitoringFlag)
        assertEquals(2, rig.ranged().size)

        val scan = rig.osScans.single()
        assertEquals(BeaconWakeUpReceiver::class.java.name, shadowOf(scan.pendingIntent()).savedIntent.component!!.className)
        assertEquals(ScanSettings.SCAN_MODE_BALANCED, scan.scanSettings()!!.scanMode)
        // There are two filters for the two registered beacons. Matching goes by UUID: (3, 3)
        // under OTHER_UUID matches although only (7, 2) was registered, while (1, 1) under
        // STRANGER_UUID does not.
        assertEquals(2, scan.scanFilters().size)
        assertTrue(scan.scanFilters().any { it.matches(TestBeacons.iBeacon(1, 1, -60)) })
        assertTrue(scan.scanFilters().any { it.matches(TestBeacons.iBeacon(3, 3, -60, OTHER_UUID)) })
        assertFalse(scan.scanFilters().any { it.matches(TestBeacons.iBeacon(1, 1, -60, STRANGER_UUID)) })

        // The keepalive alarm targets ScanKeepaliveReceiver and fires 30 s after now on the test
        // clock.
        val keepalive = rig.alarms.scheduledAlarms.single()
        assertEquals(ScanKeepaliveReceiver::class.java.name, rig.receiverOf(keepalive))
        assertEquals(30_000L, keepalive.triggerAtTime - SystemClock.uptimeMillis())
    }

    @Test
    fun theServiceFollowsTheRegisteredBeaconList() {
        rig.registerUser()
        rig.registerBeacon(1, 1, "Entrance")
        val service = rig.startService(ACTION_START_MONITORING)
        // The start action is delivered a second time with startId 2, and this must not attach a
        // second observer to the beacon list.
        service.withIntent(rig.serviceIntent(ACTION_START_MONITORING)).startCommand(0, 2) // delivered again

        rig.registerBeacon(1, 2, "Office")
        // A beacon registered after start reaches the running service through the list observer.
        // waitFor polls until the notification text shows two beacons.
        rig.waitFor { rig.serviceNotification()?.extras?.getString(Notification.EXTRA_TEXT)?.startsWith("2개") == true }
        assertEquals("2개의 비콘을 모니터링하고 있습니다", rig.serviceNotification()!!.extras.getString(Notification.EXTRA_TEXT))
        rig.settle()
        // settle lets pending work finish before counting, and the update log line must appear
        // exactly once despite the repeated start.
        assertEquals("one observer of the list", 1, ShadowLog.getLogsForTag("BeaconMonitoringService").count { it.msg == "Updated rangedBeacons with 2 beacons" })

        val unregister = AppModule.provideUnregisterBeaconUseCase(rig.app)
        // Beacon ids take the form UUID-major-minor. Removing both beacons empties the list, which
        // makes the service stop itself, clear the flag and drop the OS scan.
        runBlocking { unregister("${TestBeacons.UUID_1}-1-1"); unregister("${TestBeacons.UUID_1}-1-2") }
        rig.waitFor { shadowOf(service.get()).isStoppedBySelf }
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(rig.monitoringFlag)
        assertTrue(rig.osScans.isEmpty())
    }

    @Test
    fun startMonitoringStopsItselfWithoutUserBeaconsOrLocationPermission() {
        // Each of the three starts lacks one precondition: first a registered user, then beacons,
        // then fine and coarse location. None of them may leave a flag, scan, alarm or
        // notification behind.
        rig.registerBeacon(1, 1, "Entrance")
        val withoutUser = rig.startService(ACTION_START_MONITORING)
        assertTrue(shadowOf(withoutUser.get()).isStoppedBySelf)

        rig.registerUser()
        runBlocking { AppModule.provideUnregisterBeaconUseCase(rig.app)("${TestBeacons.UUID_1}-1-1") }
        val withoutBeacons = rig.startService(ACTION_START_MONITORING)
        assertTrue(shadowOf(withoutBeacons.get()).isStoppedBySelf)

        rig.registerBeacon(1, 1, "Entrance")
        shadowOf(rig.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val withoutLocation = rig.startService(ACTION_START_MONITORING)
        assertTrue(shadowOf(withoutLocation.get()).isStoppedBySelf)

        assertFalse(rig.monitoringFlag)
        assertTrue(rig.osScans.isEmpty())
        assertTrue(rig.alarms.scheduledAlarms.isEmpty())
        assertEquals(null, rig.serviceNotification())
    }

    @Test
    fun aSystemRestartOrADetectionStartsTheServiceAsTheRulesSay() {
        rig.registerUser()
        rig.registerBeacon(1, 1, "Entrance")
        val restartWhileOff = Robolectric.buildService(BeaconMonitoringService::class.java).create()
        // Android delivers a restart of a sticky service as onStartCommand with a null intent.
        // With monitoring off, the service stops itself and registers no scan.
        restartWhileOff.get().onStartCommand(null, 0, 1)
        assertTrue(shadowOf(restartWhileOff.get()).isStoppedBySelf)
        assertTrue(rig.osScans.isEmpty())

        // Destroying without the stop action leaves monitoring on, so the next null-intent start
        // goes to the foreground and schedules the keepalive again.
        rig.startService(ACTION_START_MONITORING).destroy()
        val restartWhileOn = Robolectric.buildService(BeaconMonitoringService::class.java).create()
        restartWhileOn.get().onStartCommand(null, 0, 1)
        assertEquals(1001, shadowOf(restartWhileOn.get()).lastForegroundNotificationId)
        assertTrue(rig.alarms.scheduledAlarms.any { rig.receiverOf(it) == ScanKeepaliveReceiver::class.java.name })

        // A detection start also goes to the foreground and arms exactly one no-beacon timeout, as
        // an RTC_WAKEUP alarm 60 s ahead.
        val woken = rig.startService(ACTION_BEACON_DETECTED)
        assertEquals(1001, shadowOf(woken.get()).lastForegroundNotificationId)
        val timeout = rig.alarms.scheduledAlarms.single { rig.receiverOf(it) == NoBeaconTimeoutReceiver::class.java.name }
        assertEquals(AlarmManager.RTC_WAKEUP, timeout.type)
        assertEquals(60_000L, timeout.triggerAtTime - SystemClock.uptimeMillis())
    }

    @Test
    fun stopMonitoringCleansUp() {
        rig.registerUser()
        rig.registerBeacon(1, 1, "Entrance")
        val service = rig.startService(ACTION_START_MONITORING)
        // hear feeds in a scan result. The service start it triggers is then delivered by hand
        // with startId 2, which leaves the keepalive and one more alarm scheduled.
        rig.hear(TestBeacons.iBeacon(1, 1, -60))
        service.withIntent(rig.nextStartedService()).startCommand(0, 2)
        assertEquals(2, rig.alarms.scheduledAlarms.size)

        // The stop action must undo everything: stop the service itself, clear the flag, both
        // alarms, the OS scan and the ranged list, and remove the notification.
        service.withIntent(rig.serviceIntent(ACTION_STOP_MONITORING)).startCommand(0, 3)

        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(rig.monitoringFlag)
        assertTrue(rig.alarms.scheduledAlarms.isEmpty())
        assertTrue(rig.osScans.isEmpty())
        assertTrue(rig.ranged().isEmpty())
        assertEquals(null, rig.serviceNotification())
    }
}
