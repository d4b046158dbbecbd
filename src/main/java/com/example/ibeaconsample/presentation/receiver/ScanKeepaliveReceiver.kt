/*
 * Keeps the intent-based beacon scan alive through a self-repeating alarm. scheduleKeepalive sets
 * a one-shot RTC_WAKEUP alarm whose broadcast comes back to onReceive. onReceive checks the shared
 * monitoring_enabled flag and the stored user registration, restarts or starts the scan through
 * the use case, and then schedules the next alarm. cancelKeepalive removes the pending alarm. The
 * next alarm is scheduled only when both checks pass, so turning monitoring off or losing the
 * registration ends the chain even if cancelKeepalive is never called.
 */
package com.example.ibeaconsample.presentation.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.example.ibeaconsample.di.AppModule

class ScanKeepaliveReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Only ACTION_SCAN_KEEPALIVE is handled. Any other action does nothing and reschedules
        // nothing.
        when (intent.action) {
            ACTION_SCAN_KEEPALIVE -> {
                Log.i(TAG, "⏰ Keepalive triggered (30초마다 스캔 상태 확인)")

                // Check if monitoring is enabled
                val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val monitoringEnabled = sharedPrefs.getBoolean(KEY_MONITORING_ENABLED, false)

                if (!monitoringEnabled) {
                    Log.d(TAG, "Monitoring is disabled, skipping keepalive")
                    return
                }

                // Check if user is registered
                val secureStorage = AppModule.provideSecureStorage(context)
                if (!secureStorage.hasUserRegistration()) {
                    Log.d(TAG, "User not registered, skipping keepalive")
                    return
                }

                // 항상 Intent 기반 스캔 재시작
                try {
                    // The || short-circuits: startIntentBasedScan runs only when
                    // restartIntentBasedScan returns false, and success is the result of whichever
                    // call ran last.
                    val monitorBeaconsUseCase = AppModule.provideMonitorBeaconsUseCase(context)
                    // In a new process the repository holds no receiver class yet: start the scan for BeaconWakeUpReceiver
                    val success = monitorBeaconsUseCase.restartIntentBasedScan() ||
                        monitorBeaconsUseCase.startIntentBasedScan(BeaconWakeUpReceiver::class.java)

                    if (success) {
                        Log.i(TAG, "✅ Intent-based scan restarted successfully")
                    } else {
                        Log.w(TAG, "⚠️ Intent-based scan restart returned false")
                    }
                } catch (e: Exception) {
                    // A failed or throwing scan attempt still falls through to rescheduling, so
                    // the keepalive retries every interval while monitoring stays enabled.
                    Log.e(TAG, "❌ Failed to restart Intent-based scan", e)
                }

                // Reschedule next keepalive
                scheduleKeepalive(context)
            }
        }
    }

    companion object {
        private const val TAG = "ScanKeepaliveReceiver"
        private const val PREFS_NAME = "beacon_monitoring_prefs"
        private const val KEY_MONITORING_ENABLED = "monitoring_enabled"

        // Keepalive interval: 30 seconds
        const val KEEPALIVE_INTERVAL = 30000L // 30 seconds in milliseconds

        /**
         * scheduleKeepalive and cancelKeepalive use the same request code, component and action,
         * so they resolve to the same PendingIntent and at most one keepalive alarm is pending.
         */
        private const val REQUEST_CODE_KEEPALIVE = 1002

        const val ACTION_SCAN_KEEPALIVE = "com.example.ibeaconsample.SCAN_KEEPALIVE"

        fun scheduleKeepalive(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val intent = Intent(context, ScanKeepaliveReceiver::class.java).apply {
                action = ACTION_SCAN_KEEPALIVE
            }

            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_KEEPALIVE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Cancel any existing alarm
            alarmManager.cancel(pendingIntent)

            // The trigger time is wall-clock time. For example, a current time of 1,000,000 ms
            // gives a trigger of 1,030,000 ms, and a change to the device clock shifts when the
            // alarm fires.
            val triggerTime = System.currentTimeMillis() + KEEPALIVE_INTERVAL

            try {
                // Use setExactAndAllowWhileIdle for exact 30-second intervals
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From API 31, exact alarms need the app's permission. When it is missing,
                    // set() lets the system defer delivery, so the 30-second spacing is not kept.
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            triggerTime,
                            pendingIntent
                        )
                        Log.d(TAG, "Keepalive scheduled (30s)")
                    } else {
                        // Fallback to inexact alarm
                        alarmManager.set(
                            AlarmManager.RTC_WAKEUP,
                            triggerTime,
                            pendingIntent
                        )
                        Log.w(TAG, "Exact alarm permission denied, using inexact alarm")
                    }
                } else {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                    Log.d(TAG, "Keepalive scheduled (30s)")
                }
            } catch (e: SecurityException) {
                // The fallback set() call has its own try, so a second failure is logged and not
                // thrown out of the receiver.
                Log.e(TAG, "SecurityException scheduling keepalive", e)
                // Fallback to inexact alarm
                try {
                    alarmManager.set(
                        AlarmManager.RTC_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                    Log.w(TAG, "Using inexact alarm as fallback")
                } catch (fallbackException: Exception) {
                    Log.e(TAG, "Failed to schedule keepalive", fallbackException)
                }
            }
        }

        fun cancelKeepalive(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val intent = Intent(context, ScanKeepaliveReceiver::class.java).apply {
                action = ACTION_SCAN_KEEPALIVE
            }

            // With FLAG_NO_CREATE, the call returns null when no matching PendingIntent exists, so
            // cancelling when nothing was scheduled does nothing.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_KEEPALIVE,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )

            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                // The PendingIntent is cancelled as well as the alarm, so a later FLAG_NO_CREATE
                // lookup finds nothing until scheduleKeepalive creates it again.
                pendingIntent.cancel()
                Log.d(TAG, "Keepalive cancelled")
            }
        }
    }
}
