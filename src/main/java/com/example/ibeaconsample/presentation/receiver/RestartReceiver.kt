/*
 * Decides whether to start BeaconMonitoringService again when this receiver gets a broadcast.
 * onReceive checks three gates in order and returns at the first that fails, logging why: required
 * permissions, a stored user registration, and the monitoring_enabled flag. Only when all three
 * pass does it send the START_MONITORING action to the service as a foreground start.
 * ScanKeepaliveReceiver reads the same preference file and key, so one flag governs both
 * receivers.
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

class RestartReceiver : BroadcastReceiver() {

    /**
     * The intent's action is never inspected, so every broadcast delivered here runs the same
     * checks.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Restart receiver triggered")

        if (!hasRequiredPermissions(context)) {
            Log.w(TAG, "Required permissions not granted, not restarting service")
            return
        }

        if (!hasUserRegistration(context)) {
            Log.w(TAG, "User not registered, not restarting service")
            return
        }

        val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key reads as false, so nothing restarts until something writes true.
        val monitoringEnabled = sharedPrefs.getBoolean(KEY_MONITORING_ENABLED, false)

        if (!monitoringEnabled) {
            Log.d(TAG, "Monitoring is disabled, not restarting service")
            return
        }

        val serviceIntent = Intent(context, BeaconMonitoringService::class.java)
        serviceIntent.action = "com.example.ibeaconsample.START_MONITORING"
        try {
            // The catch only logs, so a failed start does not crash the receiver, and the service
            // stays stopped until another broadcast arrives.
            ContextCompat.startForegroundService(context, serviceIntent)
            Log.d(TAG, "Monitoring service restarted successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restart monitoring service", e)
        }
    }

    /**
     * The battery-optimization exemption counts as a requirement, so granted location and
     * Bluetooth permissions alone do not allow a restart.
     */
    private fun hasRequiredPermissions(context: Context): Boolean {
        return hasLocationPermission(context) &&
               hasBluetoothPermission(context) &&
               isBatteryOptimizationDisabled(context)
    }

    private fun hasLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasBluetoothPermission(context: Context): Boolean {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API 31, so older
        // devices pass this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val hasScan = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
            val hasConnect = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            return hasScan && hasConnect
        }
        return true
    }

    private fun isBatteryOptimizationDisabled(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // If no PowerManager is obtained, the result is false and the restart is blocked.
        return powerManager?.isIgnoringBatteryOptimizations(context.packageName) ?: false
    }

    private fun hasUserRegistration(context: Context): Boolean {
        val secureStorage = AppModule.provideSecureStorage(context)
        return secureStorage.hasUserRegistration()
    }

    companion object {
        private const val TAG = "RestartReceiver"
        private const val PREFS_NAME = "beacon_monitoring_prefs"
        private const val KEY_MONITORING_ENABLED = "monitoring_enabled"
    }
}
