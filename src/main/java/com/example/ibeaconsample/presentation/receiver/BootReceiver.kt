/*
 * Decides after a reboot whether to bring back beacon monitoring, and starts
 * BeaconMonitoringService only when every check passes. The checks run in order: fine location,
 * Bluetooth scan and connect on Android 12+, exemption from battery optimization, a stored user
 * registration, a saved monitoring flag, and a non-empty list of registered beacons. The first
 * check that fails logs a reason and ends the broadcast, and nothing is started. The monitoring
 * flag is only read here, never written.
 */
package com.example.ibeaconsample.presentation.receiver

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService

/**
 * 기기 재부팅 후 서비스 자동 재시작 BroadcastReceiver
 * - BOOT_COMPLETED 액션 수신 시 모든 조건 확인
 * - 권한, 사용자 등록, 비콘 등록, Monitoring 활성화 상태 확인
 */
class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BootReceiver"
        /**
         * The preference file name and key must match the ones used to save the monitoring flag;
         * if they differ, the lookup falls back to false and monitoring never restarts.
         */
        private const val PREFS_NAME = "beacon_monitoring_prefs"
        private const val KEY_MONITORING_ENABLED = "monitoring_enabled"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored. The checks run cheapest first, so storage and the beacon
        // list are only touched once the permissions pass.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d(TAG, "Boot completed, checking if should start monitoring")

            // 1. 권한 확인
            if (!hasRequiredPermissions(context)) {
                Log.w(TAG, "Required permissions not granted, not starting service")
                return
            }

            // 2. 앱 등록 확인
            if (!hasUserRegistration(context)) {
                Log.w(TAG, "User not registered, not starting service")
                return
            }

            // 3. Monitoring 활성화 상태 확인
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A missing key reads as false, so a fresh install with no saved flag never
            // auto-starts.
            val wasMonitoringEnabled = prefs.getBoolean(KEY_MONITORING_ENABLED, false)

            // 4. 등록된 비콘 확인
            val monitorBeaconsUseCase = AppModule.provideMonitorBeaconsUseCase(context)
            // The beacon list is fetched synchronously inside onReceive, which runs on the main
            // thread.
            val registeredBeacons = monitorBeaconsUseCase.getRegisteredBeacons()

            // Both conditions must hold to start. An empty list logs "no beacons" whatever the
            // flag says. For example, 3 beacons with the flag false reach the last branch.
            if (registeredBeacons.isNotEmpty() && wasMonitoringEnabled) {
                Log.d(TAG, "Found registered beacons and monitoring was enabled, restarting monitoring")
                startMonitoringService(context)
            } else if (registeredBeacons.isEmpty()) {
                Log.d(TAG, "No registered beacons, not starting service")
            } else {
                Log.d(TAG, "Monitoring was not enabled before reboot, not starting service")
            }
        }
    }

    /**
     * Monitoring 서비스 시작
     */
    private fun startMonitoringService(context: Context) {
        val serviceIntent =
            Intent(
                context,
                BeaconMonitoringService::class.java,
            ).apply {
                // Custom action string that the service receives in its start intent.
                action = "com.example.ibeaconsample.START_MONITORING"
            }

        try {
            // The exception is caught and logged, so a refused start does not crash the receiver
            // during boot.
            ContextCompat.startForegroundService(context, serviceIntent)
            Log.d(TAG, "Monitoring service started successfully after boot")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start monitoring service after boot", e)
        }
    }

    /**
     * 위치 권한 확인
     */
    private fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Bluetooth Scan 권한 확인 (Android 12+)
     */
    private fun hasBluetoothPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+ both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted; if either
            // is missing, the whole permission gate fails.
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN,
            ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT,
                ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Below Android 12 this returns true without any runtime check.
            true // Android 11 이하는 BLUETOOTH 권한만 필요 (자동 부여)
        }

    /**
     * 배터리 최적화 설정 확인
     */
    private fun isBatteryOptimizationDisabled(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A missing PowerManager yields false. hasRequiredPermissions treats this exemption as
        // mandatory, so a device that still optimizes the app never restarts monitoring after
        // boot.
        return powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
    }

    /**
     * 모든 필수 권한 확인
     */
    private fun hasRequiredPermissions(context: Context): Boolean =
        hasLocationPermission(context) &&
            hasBluetoothPermission(context) &&
            isBatteryOptimizationDisabled(context)

    /**
     * 사용자 등록 확인
     */
    private fun hasUserRegistration(context: Context): Boolean {
        // A storage instance is obtained from AppModule on each call rather than kept by the
        // receiver.
        val secureStorage = AppModule.provideSecureStorage(context)
        return secureStorage.hasUserRegistration()
    }
}
