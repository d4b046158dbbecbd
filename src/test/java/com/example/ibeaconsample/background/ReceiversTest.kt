/*
 * Drives the app's background receivers under Robolectric through Rig. Each test starts from one
 * registered user and one registered beacon, usually starts BeaconMonitoringService with the start
 * action, then moves the shadow clock, fires the alarms that came due, or sends broadcasts and
 * pending intents. The assertions read back what the app left behind: OS scans, scheduled alarms,
 * requested service starts, notifications, Room events and the reports the stub server received.
 * Clock moves and looper idling are synchronous. Reports and Room writes finish on background
 * threads, so those checks poll with waitFor or wait with settle first.
 */
package com.example.ibeaconsample.background

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import com.example.ibeaconsample.MainActivity
import com.example.ibeaconsample.TestBeacons
import com.example.ibeaconsample.TestBeacons.iBeacon
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.EventType
import com.example.ibeaconsample.presentation.receiver.NoBeaconTimeoutReceiver
import com.example.ibeaconsample.presentation.receiver.RestartReceiver
import com.example.ibeaconsample.presentation.receiver.ScanKeepaliveReceiver
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService.Companion.ACTION_START_MONITORING
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Instrumenting the app's packages lets the 60 s timeout and the 30 s keepalive follow Rig.advance
 * instead of wall time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.ibeaconsample.data", "com.example.ibeaconsample.domain", "com.example.ibeaconsample.presentation"])
class ReceiversTest {

    /**
     * JUnit builds a new ReceiversTest for every test, so every test gets a new Rig and its init
     * runs again.
     */
    private val rig = Rig()

    @Before
    fun setUp() {
        // The reports below carry the nickname "tester_a" for this default "tester".
        rig.registerUser()
        // Beacon 1-1 under TestBeacons.UUID_1 is the only registered beacon unless a test adds
        // more. The keepalive test counts scan filters starting from it.
        rig.registerBeacon(1, 1, "Entrance")
    }

    @After
    fun tearDown() = rig.close()

    @Test
    fun noBeaconTimeoutFires60SecondsAfterTheLastDetection() {
        val service = rig.startService(ACTION_START_MONITORING)
        // Models one wake-up: the scan's PendingIntent reaches the receiver, the receiver asks for
        // a service start, and that intent is fed back into the running service as a new start
        // command.
        val detect = { rssi: Int ->
            rig.hear(iBeacon(1, 1, rssi))
            service.withIntent(rig.nextStartedService()).startCommand(0, 2)
        }
        // Timeline: detection at t, second detection at t+30, check at t+60. The last detection is
        // only 30 s old there, so ranging info must still be present.
        detect(-55)
        rig.advance(30)
        detect(-56)
        rig.advance(30)
        assertNotNull(rig.ranged().single().lastRangingInfo)

        // At t+90, 60 s after the last detection at t+30, the no-beacon alarm is due. The second
        // detection must have pushed it back from t+60.
        rig.advance(30)

        assertNull(rig.ranged().single().lastRangingInfo)
        assertTrue("비콘 감지 안 됨" in rig.titles())
        rig.waitFor { rig.events().any { it.type == EventType.NO_BEACON_DETECTED } }
        // Exactly one NO_BEACON_DETECTED event shows that the first detection's timer did not also
        // fire.
        assertEquals(1, rig.events().count { it.type == EventType.NO_BEACON_DETECTED })
        // The no-beacon report carries the nickname with empty UUID, major and minor. The test
        // waits for that report and then takes the newest.
        rig.waitFor { rig.server.reports.any { it.beaconUuid == "" } }
        val noBeacon = rig.server.reports.last()
        assertEquals(listOf("tester_a", "", "", ""), listOf(noBeacon.nickName, noBeacon.beaconUuid, noBeacon.beaconMajor, noBeacon.beaconMinor))
    }

    @Test
    fun keepaliveRestartsTheScanWithTheCurrentBeacons() {
        rig.startService(ACTION_START_MONITORING)
        // Registered after the scan started, so only a restarted scan can include this beacon's
        // filter.
        rig.registerBeacon(7, 2, "Office", OTHER_UUID)

        rig.advance(30)

        // The 30 s keepalive replaced the scan rather than adding one, and the new scan has
        // filters for both beacons.
        assertEquals(2, rig.osScans.single().scanFilters().size)
        // The next keepalive is scheduled again 30 000 ms ahead, measured on the uptime clock that
        // advance compares against.
        assertEquals(30_000L, rig.alarms.scheduledAlarms.single().triggerAtTime - SystemClock.uptimeMillis())

        // A new process: the OS kept the scan and the alarm, the app's memory is gone.
        AppModule.clear()
        // Registered into the rebuilt module. The next keepalive must read the beacon list from
        // storage, because nothing survives in memory.
        rig.registerBeacon(3, 3, "Hall", STRANGER_UUID)
        rig.advance(30)
        // The alarm alone restarted the scan, now with all three beacons' filters.
        assertEquals(3, rig.osScans.last().scanFilters().size)
    }

    @Test
    fun restartReceiverBringsTheServiceBack() {
        val service = rig.startService(ACTION_START_MONITORING)
        // Removing the task schedules a RestartReceiver alarm, picked out by the receiver class
        // its PendingIntent targets.
        service.get().onTaskRemoved(null)
        val restart = rig.alarms.scheduledAlarms.single { rig.receiverOf(it) == RestartReceiver::class.java.name }
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, restart.type)
        // A wakeup alarm on elapsed-realtime, due one second after the task was removed.
        assertEquals(1_000L, restart.triggerAtTime - SystemClock.elapsedRealtime())

        // One second later the restart alarm fires, and the receiver requests the service with the
        // start action.
        rig.advance(1)
        assertEquals(ACTION_START_MONITORING, rig.nextStartedService()!!.action)

        // The service notification swiped away.
        val swipe = rig.serviceNotification()!!.deleteIntent
        // Sending the notification's deleteIntent, as a swipe-away would, also restarts the
        // service.
        swipe.send()
        rig.idle()
        assertEquals(ACTION_START_MONITORING, rig.nextStartedService()!!.action)

        // With the app no longer exempt from battery optimizations, the same swipe starts nothing.
        shadowOf(rig.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(rig.app.packageName, false)
        swipe.send()
        rig.idle()
        assertNull(rig.nextStartedService())
    }

    @Test
    fun bootStartsMonitoringWhenItWasOn() {
        // Starting and then destroying the service leaves monitoring switched on. Clearing
        // AppModule then stands in for a reboot.
        rig.startService(ACTION_START_MONITORING).destroy()
        AppModule.clear()
        val boot = {
            rig.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            rig.idle()
            rig.nextStartedService()
        }
        assertEquals(ACTION_START_MONITORING, boot()!!.action)

        // Without BLUETOOTH_SCAN permission, boot must not start monitoring.
        shadowOf(rig.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        assertNull(boot())

        shadowOf(rig.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // Permission is back, but the only registered beacon, identified as UUID-major-minor, is
        // unregistered, so boot again starts nothing.
        runBlocking { AppModule.provideUnregisterBeaconUseCase(rig.app)("${TestBeacons.UUID_1}-1-1") }
        assertNull(boot())
    }

    @Test
    fun receiversDoNothingWhileMonitoringIsOff() {
        // Every receiver gets its trigger while monitoring was never switched on.
        listOf(
            Intent(rig.app, NoBeaconTimeoutReceiver::class.java).setAction(NoBeaconTimeoutReceiver.ACTION_NO_BEACON_TIMEOUT),
            Intent(rig.app, ScanKeepaliveReceiver::class.java).setAction(ScanKeepaliveReceiver.ACTION_SCAN_KEEPALIVE),
            Intent(rig.app, RestartReceiver::class.java),
            Intent(Intent.ACTION_BOOT_COMPLETED)
        ).forEach { rig.app.sendBroadcast(it) }
        rig.idle()
        // Gives background threads 500 ms, so reports or Room writes they wrongly started would
        // show up in the checks below.
        rig.settle()

        assertNull(rig.nextStartedService())
        assertTrue(rig.osScans.isEmpty())
        assertTrue(rig.alarms.scheduledAlarms.isEmpty())
        assertTrue(rig.notifications.allNotifications.isEmpty())
        assertTrue(rig.server.reports.isEmpty())
        assertTrue(rig.events().isEmpty())
    }

    @Test
    fun tappingADevNotificationOpensTheApp() {
        rig.startService(ACTION_START_MONITORING)
        rig.hear(iBeacon(1, 1, -55))
        // The closest-beacon-change notification posted by the first detection. Its contentIntent
        // is the tap under test.
        val tap = rig.notifications.allNotifications
            .single { it.extras.getString(Notification.EXTRA_TITLE) == "가장 가까운 비콘 변경됨" }.contentIntent

        // With the app in the foreground the tap changes nothing.
        tap.send()
        rig.idle()
        // The process counts as foreground here, so the tap starts no activity.
        assertNull(shadowOf(rig.app).nextStartedActivity)

        // Marking the app's process as cached makes it a background app for the next tap.
        shadowOf(rig.app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo(rig.app.packageName, 0, arrayOf()).apply {
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
            }))
        tap.send()
        rig.idle()
        val launch = shadowOf(rig.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // Exact equality: the launch carries NEW_TASK and SINGLE_TOP and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP, launch.flags)
    }
}
