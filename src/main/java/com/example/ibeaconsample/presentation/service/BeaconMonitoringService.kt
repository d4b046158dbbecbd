/*
 * Runs beacon monitoring as a foreground service, driven by start intents, and keeps a saved flag
 * that says whether monitoring should be running so that system restarts, alarms and task removal
 * can resume it. START_MONITORING checks user registration, registered beacons and location
 * permission, then seeds the ranged beacons, goes foreground and starts an OS-level scan that
 * delivers results to BeaconWakeUpReceiver. It then schedules a keepalive and collects the beacon
 * list, reacting when it changes. STOP_MONITORING and each failure path go through
 * stopSelfAndCleanup, which clears the saved flag before stopping so onDestroy does not schedule a
 * restart. BEACON_DETECTED makes sure the service is in the foreground and re-arms the no-beacon
 * timeout.
 */
package com.example.ibeaconsample.presentation.service

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat

import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.config.BeaconConfiguration
import com.example.ibeaconsample.domain.usecase.LogEventUseCase
import com.example.ibeaconsample.domain.usecase.MonitorBeaconsUseCase
import com.example.ibeaconsample.presentation.receiver.BeaconWakeUpReceiver
import com.example.ibeaconsample.presentation.receiver.NoBeaconTimeoutReceiver
import com.example.ibeaconsample.presentation.receiver.RestartReceiver
import com.example.ibeaconsample.presentation.receiver.ScanKeepaliveReceiver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Foreground service for beacon monitoring
 */
class BeaconMonitoringService : Service() {

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var monitorBeaconsUseCase: MonitorBeaconsUseCase

    private lateinit var logEventUseCase: LogEventUseCase

    lateinit var notificationHelper: NotificationHelper

    /**
     * SupervisorJob keeps a failing child from cancelling the scope, and Default means the
     * collector below, and any stopSelfAndCleanup it calls, run off the main thread. The scope is
     * cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards ensureForegroundStarted against calling startForeground again. Both foreground paths
     * set it to true, and stopSelfAndCleanup resets it.
     */
    private var isForegroundStarted = false
    /**
     * Holds the beacon-list collector so a repeated START_MONITORING can cancel the old one
     * instead of running two.
     */
    private var observeJob: Job? = null

    companion object {
        const val ACTION_START_MONITORING = "com.example.ibeaconsample.START_MONITORING"
        const val ACTION_STOP_MONITORING = "com.example.ibeaconsample.STOP_MONITORING"
        const val ACTION_BEACON_DETECTED = "com.example.ibeaconsample.BEACON_DETECTED"
        private const val TAG = "BeaconMonitoringService"
        /**
         * This flag outlives the process. It is read on a null-intent restart, in onTaskRemoved
         * and in onDestroy to decide whether to resume.
         */
        private const val PREFS_NAME = "beacon_monitoring_prefs"
        private const val KEY_MONITORING_ENABLED = "monitoring_enabled"
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service created")

        // Manually inject dependencies
        monitorBeaconsUseCase = AppModule.provideMonitorBeaconsUseCase(applicationContext)
        logEventUseCase = AppModule.provideLogEventUseCase(applicationContext)
        notificationHelper = NotificationHelper(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Service started")

        // Handle null intent (service restarted by system after being killed)
        if (intent == null) {
            // Nothing arrives with the intent here, so the saved flag alone decides whether to
            // resume or stop.
            Log.i(TAG, "Service restarted by system (START_STICKY)")

            // Check if monitoring should be active
            if (isMonitoringEnabled()) {
                startMonitoring()
            } else {
                stopSelf()
            }

            return START_STICKY
        }

        // A null or unknown action matches no branch and falls through to return START_STICKY
        // without doing anything.
        when (intent.action) {
            ACTION_START_MONITORING -> {
                startMonitoring()
            }
            ACTION_STOP_MONITORING -> {
                stopSelfAndCleanup()
            }
            // The timeout is re-armed even if ensureForegroundStarted has just called stopSelf for
            // lack of permission.
            ACTION_BEACON_DETECTED -> {
                // Start foreground service if not already started
                ensureForegroundStarted()

                // Reset the no-beacon timeout alarm
                NoBeaconTimeoutReceiver.scheduleTimeout(applicationContext)
            }
        }

        // START_STICKY: Recreate service after it's killed (without the last intent)
        return START_STICKY
    }

    /**
     * Check if location permission is granted
     */
    private fun hasLocationPermission(): Boolean {
        // Either fine or coarse location is enough to pass.
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Ensure foreground service is started when beacon is detected
     */
    private fun ensureForegroundStarted() {
        if (!isForegroundStarted) {
            // Check location permission before starting foreground service with location type
            if (!hasLocationPermission()) {
                Log.e(TAG, "Location permission not granted. Cannot start foreground service with location type.")
                // Uses plain stopSelf, so the saved flag, the alarms and the scan are left as they
                // are.
                stopSelf()
                return
            }

            // A failing lookup only affects the count shown in the notification, so it falls back
            // to 0 instead of aborting.
            val beaconCount = try {
                monitorBeaconsUseCase.getRegisteredBeacons().size
            } catch (e: Exception) {
                0
            }

            startForeground(
                NotificationHelper.NOTIFICATION_ID_SERVICE,
                notificationHelper.createServiceNotification(beaconCount)
            )
            isForegroundStarted = true
            Log.d(TAG, "Foreground started for ACTION_BEACON_DETECTED (beacon count: $beaconCount)")
        }
    }

    /**
     * Start monitoring registered beacons
     */
    private fun startMonitoring() {
        // Check if user is registered first
        val secureStorage = AppModule.provideSecureStorage(applicationContext)
        // This check runs before any state is changed, so an unregistered user never gets the flag
        // set. stopSelfAndCleanup still clears it and stops the scan.
        if (!secureStorage.hasUserRegistration()) {
            Log.d(TAG, "User not registered, stopping service")
            stopSelfAndCleanup()
            return
        }

        val isDevMode = BeaconConfiguration.isDevMode()
        Log.d(TAG, "Starting monitoring (isDevMode: $isDevMode)")

        // Check if we have any beacons to monitor
        val registeredBeacons = monitorBeaconsUseCase.getRegisteredBeacons()

        // With an empty list, the flag is written false and the service stops, so a later system
        // restart will also stop.
        if (registeredBeacons.isEmpty()) {
            Log.d(TAG, "No beacons to monitor")
            stopSelfAndCleanup()
            return
        }

        val beaconSource = if (isDevMode) "Dev mode" else "Prod mode - hardcoded"
        Log.d(TAG, "Monitoring ${registeredBeacons.size} beacons ($beaconSource)")

        // Log battery optimization status
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val isBatteryOptimizationDisabled = powerManager.isIgnoringBatteryOptimizations(packageName)
        Log.w(TAG, "Battery optimization status: ${if (isBatteryOptimizationDisabled) "DISABLED (Good)" else "ENABLED (May affect background scanning)"}")
        if (!isBatteryOptimizationDisabled) {
            Log.w(TAG, "⚠️ Battery optimization is ENABLED. Background scanning may be affected.")
        }

        // The flag is set true before the permission check and scan start. The later failure paths
        // call stopSelfAndCleanup, which writes it back to false.
        setMonitoringEnabled(true)

        // Initialize rangedBeacons with all registered beacons
        registeredBeacons.forEach { beacon ->
            monitorBeaconsUseCase.initializeRangedBeacon(beacon)
        }
        Log.d(TAG, "Initialized rangedBeacons with ${registeredBeacons.size} registered beacons")

        // Check location permission before starting foreground service with location type
        if (!hasLocationPermission()) {
            // By this point the flag is true and the ranged beacons are seeded, and
            // stopSelfAndCleanup undoes both.
            Log.e(TAG, "Location permission not granted. Cannot start foreground service with location type.")
            stopSelfAndCleanup()
            return
        }

        // Start foreground service (required for background location access)
        startForeground(
            NotificationHelper.NOTIFICATION_ID_SERVICE,
            notificationHelper.createServiceNotification(registeredBeacons.size)
        )
        // Set here so a later BEACON_DETECTED skips its own startForeground.
        isForegroundStarted = true

        // Start Intent-based beacon scan (works in both foreground and background)
        Log.i(TAG, "🔧 Starting Intent-based scan (foreground + background)")

        // Start Intent-based scan using BeaconWakeUpReceiver as handler
        val scanStarted = monitorBeaconsUseCase.startIntentBasedScan(BeaconWakeUpReceiver::class.java)
        // If the scan fails to start, everything done above is rolled back through
        // stopSelfAndCleanup.
        if (scanStarted) {
            Log.i(TAG, "✅ Intent-based scan started successfully")

            // Schedule periodic keepalive to ensure continuous scanning
            ScanKeepaliveReceiver.scheduleKeepalive(applicationContext)
            Log.i(TAG, "✅ Scan keepalive scheduled (every 30s)")
        } else {
            Log.e(TAG, "❌ Failed to start Intent-based scan")
            stopSelfAndCleanup()
            return
        }

        // Observe registered beacons and update scanning if they change
        observeJob?.cancel()
        // collectLatest cancels the handling of an older list if a newer one arrives first. This
        // loop only calls initializeRangedBeacon for beacons in the new list and does not call
        // clearRangedBeacons.
        observeJob = serviceScope.launch {
            monitorBeaconsUseCase.observeRegisteredBeacons()
                .collectLatest { beacons ->
                    if (beacons.isNotEmpty()) {
                        // Re-initialize rangedBeacons with new beacon list
                        beacons.forEach { beacon ->
                            monitorBeaconsUseCase.initializeRangedBeacon(beacon)
                        }
                        Log.d(TAG, "Updated rangedBeacons with ${beacons.size} beacons")

                        // Update the service notification with the new beacon count
                        val notification = notificationHelper.createServiceNotification(beacons.size)
                        // Posting with the service notification's ID replaces the foreground
                        // notification in place, so the count shown follows the list.
                        notificationHelper.notificationManager.notify(
                            NotificationHelper.NOTIFICATION_ID_SERVICE,
                            notification
                        )
                    } else {
                        // No more beacons, stop service
                        Log.d(TAG, "No more beacons, stopping service")
                        // An emptied list is treated the same as having no beacons at start: the
                        // flag is cleared and the service stops.
                        stopSelfAndCleanup()
                    }
                }
        }

        Log.d(TAG, "✅ Monitoring started for ${registeredBeacons.size} beacons using Intent-based scan (OS-level)")
    }

    /**
     * Stop monitoring and clean up
     */
    fun stopSelfAndCleanup() {
        // Public and idempotent in effect. The flag is cleared first so that the onDestroy
        // triggered by stopSelf reads false and does not schedule a restart.
        Log.d(TAG, "Stopping service")

        setMonitoringEnabled(false)
        NoBeaconTimeoutReceiver.cancelTimeout(applicationContext)

        // Cancel scan keepalive alarm
        ScanKeepaliveReceiver.cancelKeepalive(applicationContext)
        Log.d(TAG, "Cancelled scan keepalive")

        // Stop Intent-based scan
        monitorBeaconsUseCase.stopIntentBasedScan()
        Log.d(TAG, "Stopped Intent-based scan")

        // Clear all ranged beacons
        monitorBeaconsUseCase.clearRangedBeacons()
        Log.d(TAG, "Cleared ranged beacons")

        // Cancel all beacon notifications
        notificationHelper.cancelAllBeaconNotifications()

        // Reset so a later start on this instance goes foreground again.
        isForegroundStarted = false

        // STOP_FOREGROUND_REMOVE also dismisses the service notification rather than leaving it
        // detached.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Swiping the app away may end the process, so a restart alarm is set whenever the saved flag
     * is still true.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.d(TAG, "Task removed")

        // When app is swiped away, schedule an immediate restart
        if (isMonitoringEnabled()) {
            Log.d(TAG, "Monitoring was enabled, scheduling restart")
            scheduleServiceRestart()
        }
    }

    /**
     * Both alarms are cancelled on every destroy; a restart, if due, comes from RestartReceiver
     * instead.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Service destroyed")

        // Cancel any pending timeout alarms
        NoBeaconTimeoutReceiver.cancelTimeout(applicationContext)

        // Cancel scan keepalive
        ScanKeepaliveReceiver.cancelKeepalive(applicationContext)

        // If service was destroyed while monitoring should be active, restart
        if (isMonitoringEnabled()) {
            // Reached when the system kills the service or it stops by a path that left the flag
            // true, such as the permission-failure stopSelf in ensureForegroundStarted.
            Log.d(TAG, "Service destroyed while monitoring enabled, scheduling restart")
            scheduleServiceRestart()
        }

        // Cancelling the scope also cancels observeJob, so no collector outlives the service.
        serviceScope.cancel()
    }

    /**
     * Schedule an immediate service restart
     * This is called when the task is removed or the service is destroyed while monitoring is enabled
     */
    private fun scheduleServiceRestart() {
        // A fixed request code of 0 and the same intent yield the same PendingIntent. A call from
        // onTaskRemoved followed by one from onDestroy therefore replaces the alarm instead of
        // adding a second.
        val intent = Intent(applicationContext, RestartReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Elapsed time keeps counting through sleep. For example, at 500000 ms since boot the
        // alarm fires at 501000, and the WAKEUP type wakes the device for it.
        val triggerTime = SystemClock.elapsedRealtime() + 1000 // 1 second delay

        try {
            // From Android 12, exact alarms depend on canScheduleExactAlarms. Without that, set is
            // used, which the system may defer and which does not fire while idle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                    Log.d(TAG, "Service restart scheduled with exact alarm")
                } else {
                    alarmManager.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                    Log.d(TAG, "Service restart scheduled with inexact alarm (exact alarms not permitted)")
                }
            } else {
                // Before Android 12, no exact-alarm permission check applies, so the exact,
                // idle-allowed alarm is used directly.
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerTime,
                    pendingIntent
                )
                Log.d(TAG, "Service restart scheduled")
            }
        } catch (e: SecurityException) {
            // The exact alarm was refused, so an inexact alarm is tried once. A failure there is
            // only logged and no restart happens.
            Log.e(TAG, "SecurityException: Cannot schedule exact alarm", e)
            try {
                alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerTime,
                    pendingIntent
                )
                Log.d(TAG, "Service restart scheduled with inexact alarm (fallback)")
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to schedule service restart with fallback", e2)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to schedule service restart", e)
        }
    }

    /**
     * Check if monitoring is enabled
     */
    private fun isMonitoringEnabled(): Boolean {
        // Defaults to false, so on a fresh install a null-intent restart stops the service.
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_MONITORING_ENABLED, false)
    }

    /**
     * Set monitoring enabled state
     */
    private fun setMonitoringEnabled(enabled: Boolean) {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        prefs.edit().putBoolean(KEY_MONITORING_ENABLED, enabled).apply()
        Log.d(TAG, "Monitoring enabled set to: $enabled")
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
