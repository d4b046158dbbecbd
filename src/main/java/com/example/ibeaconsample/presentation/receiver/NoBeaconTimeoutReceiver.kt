/*
 * Runs a 60-second no-beacon timeout through AlarmManager: scheduleTimeout replaces any pending
 * alarm with a new wake-up alarm, cancelTimeout removes it, and onReceive handles the alarm when
 * it fires. Both companion functions build the same broadcast PendingIntent, with the same
 * receiver, action and request code, which is what lets one find and cancel the other's alarm.
 * When the alarm fires, monitoring is enabled in shared preferences and a user is registered, the
 * receiver clears ranging state, resets the closest-beacon detector and shows a notification. It
 * then logs the event and sends an empty location report on an IO coroutine while goAsync holds
 * the broadcast open.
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
import com.example.ibeaconsample.presentation.service.NotificationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 비콘 미감지 타임아웃 BroadcastReceiver (AlarmManager 사용)
 * - setExactAndAllowWhileIdle() 사용 (정확한 알람 권한이 없으면 일반 알람)
 * - 60초 후 타임아웃 발생 시 알림 표시 및 리스트 초기화
 */
class NoBeaconTimeoutReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "NoBeaconTimeoutReceiver"
        private const val PREFS_NAME = "beacon_monitoring_prefs"
        private const val KEY_MONITORING_ENABLED = "monitoring_enabled"
        const val ACTION_NO_BEACON_TIMEOUT = "com.example.ibeaconsample.NO_BEACON_TIMEOUT"
        private const val REQUEST_CODE_TIMEOUT = 1001
        /**
         * Added to the current wall-clock time in scheduleTimeout, so a call at t ms targets t +
         * 60,000 ms.
         */
        const val TIMEOUT_DURATION = 60_000L // 60초
        
        /**
         * AlarmManager를 사용하여 타임아웃 스케줄
         * 기존 알람을 취소한 뒤 새 알람 등록
         */
        fun scheduleTimeout(context: Context) {
            // Calling this again restarts the 60-second window. FLAG_UPDATE_CURRENT reuses the
            // matching PendingIntent, and FLAG_IMMUTABLE keeps its contents fixed.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, NoBeaconTimeoutReceiver::class.java).apply {
                action = ACTION_NO_BEACON_TIMEOUT
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_TIMEOUT,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // 기존 알람 취소
            alarmManager.cancel(pendingIntent)
            
            // 새 알람 스케줄
            val triggerTime = System.currentTimeMillis() + TIMEOUT_DURATION
            
            // RTC_WAKEUP uses wall-clock time and wakes the device. On API 31+ the exact path
            // depends on canScheduleExactAlarms, and the inexact set() fallback may fire later
            // than 60 s.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12+ (API 31+)
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            triggerTime,
                            pendingIntent
                        )
                        Log.d(TAG, "Timeout scheduled with setExactAndAllowWhileIdle (60s)")
                    } else {
                        // 정확한 알람 권한이 없으면 일반 알람 사용
                        alarmManager.set(
                            AlarmManager.RTC_WAKEUP,
                            triggerTime,
                            pendingIntent
                        )
                        Log.w(TAG, "Exact alarm permission denied, using inexact alarm")
                    }
                } else {
                    // Android 11 이하 (API 30 이하)
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                    Log.d(TAG, "Timeout scheduled with setExactAndAllowWhileIdle (60s)")
                }
            } catch (e: SecurityException) {
                // A second, inexact attempt is made here. If that also throws, the failure is only
                // logged and no timeout alarm is pending.
                Log.e(TAG, "SecurityException scheduling alarm", e)
                // Fallback: 일반 알람 사용
                try {
                    alarmManager.set(
                        AlarmManager.RTC_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                    Log.w(TAG, "Using inexact alarm as fallback")
                } catch (e2: Exception) {
                    Log.e(TAG, "Failed to schedule alarm", e2)
                }
            }
        }
        
        /**
         * AlarmManager를 사용하여 타임아웃 취소
         */
        fun cancelTimeout(context: Context) {
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so calling this
            // when nothing was scheduled does nothing.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, NoBeaconTimeoutReceiver::class.java).apply {
                action = ACTION_NO_BEACON_TIMEOUT
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_TIMEOUT,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
            )
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                // Cancelling the PendingIntent as well as the alarm means a later FLAG_NO_CREATE
                // lookup finds nothing until scheduleTimeout creates it again.
                pendingIntent.cancel()
                Log.d(TAG, "Timeout cancelled")
            }
        }
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action == ACTION_NO_BEACON_TIMEOUT) {
            Log.i(TAG, "⏰ 60초 타임아웃 발생 (AlarmManager)")
            
            // Monitoring이 활성화되어 있지 않으면 무시
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A missing key defaults to false, so the timeout is dropped unless monitoring was
            // explicitly enabled.
            val isMonitoringEnabled = prefs.getBoolean(KEY_MONITORING_ENABLED, false)
            
            if (!isMonitoringEnabled) {
                Log.d(TAG, "Monitoring is disabled, ignoring timeout")
                return
            }
            
            // 사용자 등록 확인
            val secureStorage = AppModule.provideSecureStorage(context)
            if (!secureStorage.hasUserRegistration()) {
                Log.d(TAG, "User not registered, skipping timeout processing")
                return
            }
            
            // UseCase와 구현체 간접 사용
            val monitorBeaconsUseCase = AppModule.provideMonitorBeaconsUseCase(context)
            val logEventUseCase = AppModule.provideLogEventUseCase(context)
            val sendLocationReportUseCase = AppModule.provideSendLocationReportUseCase(context)
            val closestBeaconDetector = AppModule.provideClosestBeaconDetector(context)
            val notificationHelper = NotificationHelper(context)
            
            // 1. 범위 내 비콘 리스트 초기화
            monitorBeaconsUseCase.clearAllRangingInfo()
            Log.i(TAG, "Cleared all ranging info")
            
            // 2. 가장 가까운 비콘 정보 초기화
            closestBeaconDetector.reset()
            Log.i(TAG, "Reset closest beacon detector")
            
            // 3. NO_BEACON_DETECTED 알림 표시
            notificationHelper.showNoBeaconNotification()
            Log.i(TAG, "Showed no beacon notification")
            
            // 4. NO_BEACON_DETECTED 이벤트 로그 기록
            val pendingResult = goAsync()
            // goAsync keeps the broadcast alive after onReceive returns. Each IO step catches its
            // own Exception, so the report is still attempted if logging fails, and finish is
            // reached after both steps.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    logEventUseCase.logNoBeaconDetected()
                    Log.i(TAG, "Logged no beacon event")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to log no beacon event", e)
                }
                
                // 5. 위치 현황 보고 전송
                try {
                    // A failure can arrive either as a failed Result or as a thrown exception.
                    // Both are only logged, and the report is not retried.
                    val result = sendLocationReportUseCase.sendNoBeaconReport()
                    result.onSuccess {
                        Log.i(TAG, "✅ No beacon report sent (empty values)")
                    }.onFailure { error ->
                        Log.e(TAG, "❌ Failed to send no beacon report: ${error.message}")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Error sending no beacon report", e)
                }
                // Releases the goAsync hold. Without this call the broadcast stays unfinished.
                pendingResult.finish()
            }
        }
    }
}
