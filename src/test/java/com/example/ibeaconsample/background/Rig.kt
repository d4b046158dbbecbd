package com.example.ibeaconsample.background

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.example.ibeaconsample.TestBeacons
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService
import com.example.ibeaconsample.stubs.Phone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import java.time.Duration

/**
 * The phone around the background jobs: the server replacement, the radio (ShadowBluetoothLeScanner), the alarms and
 * the clock, and readers for what the app wrote. The test classes are configured with the app's packages as
 * Robolectric-instrumented packages, so the app's System.currentTimeMillis() follows Robolectric's clock.
 */
class Rig {
    val app: Application = ApplicationProvider.getApplicationContext()
    val server = Phone.start()
    val scanner: BluetoothLeScanner = app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner
    /**
     * A getter, so each read takes the shadow of the alarm service as it is at that moment.
     */
    val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    init {
        // The phone has been up for a while (the app's clock starts near zero under Robolectric).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        // Room's database object outlives a test in the same sandbox: start each test with empty tables.
        runBlocking {
            AppModule.provideObserveEventsUseCase(app).clearAllEvents()
            AppModule.provideObserveNetworkEventsUseCase(app).clearAllEvents()
        }
    }

    /** Lets the app's last background work (report queue, Room) finish, then stops the server. */
    fun close() {
        // A fixed real-time pause, because the work runs on threads that the Robolectric looper
        // does not drive.
        Thread.sleep(200)
        server.stop()
    }

    fun registerUser(nickname: String = "tester") =
        runBlocking { AppModule.provideRegisterUserUseCase(app)(nickname).getOrThrow() }

    /** Dev mode: registers a beacon as the discovery screen does, from what the radio heard. */
    fun registerBeacon(major: Int, minor: Int, alias: String, uuid: String = TestBeacons.UUID_1) = runBlocking {
        // The advertisement is parsed at -60 dBm before registering, as the discovery screen
        // would. The `!!` fails here if TestBeacons ever builds something the parser rejects.
        AppModule.provideRegisterBeaconUseCase(app)(AppModule.provideParseBeaconUseCase()(TestBeacons.iBeacon(major, minor, -60, uuid))!!, alias)
    }

    fun serviceIntent(action: String) = Intent(app, BeaconMonitoringService::class.java).setAction(action)

    fun startService(action: String): ServiceController<BeaconMonitoringService> =
        Robolectric.buildService(BeaconMonitoringService::class.java, serviceIntent(action)).create().startCommand(0, 1)

    /** The next service start a receiver asked for, or null. */
    fun nextStartedService(): Intent? = shadowOf(app).nextStartedService

    /**
     * This preference file and key must match what the service writes. The false default makes a
     * service that was never started read as "off".
     */
    val monitoringFlag get() = app.getSharedPreferences("beacon_monitoring_prefs", Context.MODE_PRIVATE).getBoolean("monitoring_enabled", false)

    /** The OS-level scan the app registered with a PendingIntent. */
    val osScans get() = shadowOf(scanner).activeScans.filter { it.pendingIntent() != null }

    /** The radio hears [results]: the OS hands those its filters pass to the scan's PendingIntent, as a broadcast. */
    fun hear(vararg results: ScanResult) {
        // The newest OS scan, so a service started again mid-test is the one that hears. This
        // throws if no scan was registered with a PendingIntent.
        val scan = osScans.last()
        // Results that no filter of the scan matches are dropped, as the OS would drop them, so
        // they never reach the app.
        val passed = results.filter { result -> scan.scanFilters().any { it.matches(result) } }
        scan.pendingIntent()!!.send(app, 0, Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ArrayList(passed)))
        // The PendingIntent broadcast only reaches the receiver once the main looper runs.
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun receiverOf(alarm: ShadowAlarmManager.ScheduledAlarm): String = shadowOf(alarm.operation).savedIntent.component!!.className

    /** Moves the clock forward and fires the alarms that came due. */
    fun advance(seconds: Long) {
        // Advances Robolectric's clock (SystemClock and, for the instrumented app packages,
        // System.currentTimeMillis) and runs the looper tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        // Only alarms whose trigger time has passed on the uptime clock are fired, so later alarms
        // stay pending.
        alarms.scheduledAlarms.filter { it.triggerAtTime <= SystemClock.uptimeMillis() }.forEach { alarms.fireAlarm(it) }
        idle()
    }

    /**
     * first() takes the current snapshot of the flow. It does not wait for a change.
     */
    fun events() = runBlocking { AppModule.provideObserveEventsUseCase(app).observeEvents().first() }

    fun networkEvents() = runBlocking { AppModule.provideObserveNetworkEventsUseCase(app).observeEvents().first() }

    fun ranged() = runBlocking { AppModule.provideRangeBeaconsUseCase(app).observeRangedBeacons().first() }

    fun titles() = notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    /**
     * The service's own notification is looked up by id 1001. This must match the id the service
     * posts with.
     */
    fun serviceNotification(): Notification? = notifications.getNotification(1001)

    /** Waits (real time) for the app's background threads: the report queue, Room. */
    fun waitFor(condition: () -> Boolean) {
        // 5 s deadline. On timeout this returns without failing, and the assertion that follows
        // reports the failure.
        val end = System.nanoTime() + 5_000_000_000
        while (!condition() && System.nanoTime() < end) Thread.sleep(50)
    }

    /** Gives the background threads time to do what they must not do. */
    fun settle() = Thread.sleep(500)
}

/**
 * UUIDs that no beacon registered in these tests uses.
 */
const val OTHER_UUID = "11111111-2222-3333-4444-555555555555"
const val STRANGER_UUID = "99999999-8888-7777-6666-555555555555"
