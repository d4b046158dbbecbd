/*
 * Reads the app's location, background location and Bluetooth permissions, plus Bluetooth adapter
 * and battery-optimization state, from Android system services. refreshPermissionState runs all
 * five checks, publishes the combined PermissionState on permissionState and returns it. The
 * constructor calls it once, and the flow changes only when it is called again. The get*Status
 * methods run the same checks anew and map them to PermissionStatus values without touching the
 * flow, and isSamsungDevice reports the device maker.
 */
package com.example.ibeaconsample.data.datasource

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.example.ibeaconsample.domain.model.PermissionState
import com.example.ibeaconsample.domain.model.PermissionStatus

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Permission Manager
 * Centralizes all permission checking logic
 */
class PermissionManager(private val context: Context) {

    private val _permissionState = MutableStateFlow(PermissionState())
    val permissionState: StateFlow<PermissionState> = _permissionState.asStateFlow()

    /**
     * The as? casts leave these null if the service is unavailable, and the checks that use them
     * then report false.
     */
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager

    init {
        refreshPermissionState()
    }

    /**
     * Refresh all permission states
     */
    fun refreshPermissionState(): PermissionState {
        val newState = PermissionState(
            locationPermission = checkLocationPermission(),
            backgroundLocationPermission = checkBackgroundLocationPermission(),
            bluetoothPermission = checkBluetoothPermission(),
            bluetoothEnabled = checkBluetoothEnabled(),
            batteryOptimizationDisabled = checkBatteryOptimizationDisabled()
        )
        _permissionState.value = newState
        return newState
    }

    /**
     * Check if location permission is granted
     */
    private fun checkLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Check if background location permission is granted
     */
    private fun checkBackgroundLocationPermission(): Boolean {
        // On Android 10 (API 29) and later, background location is its own runtime permission.
        // Earlier versions treat a fine location grant as enough.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Background location not required before Android 10
            checkLocationPermission()
        }
    }

    /**
     * Check if Bluetooth permission is granted
     */
    private fun checkBluetoothPermission(): Boolean {
        // From Android 12 (API 31), scanning and connecting need BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT, and both must be granted. Earlier versions return true here.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val scanPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
            val connectPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
            scanPermission && connectPermission
        } else {
            // Legacy Bluetooth permission
            true // Assume granted for older devices
        }
    }

    /**
     * Check if Bluetooth is enabled
     */
    private fun checkBluetoothEnabled(): Boolean {
        // Comparing with true turns a missing manager or adapter (null) into false.
        return bluetoothManager?.adapter?.isEnabled == true
    }

    /**
     * Check if battery optimization is disabled for this app
     */
    private fun checkBatteryOptimizationDisabled(): Boolean {
        // Asks whether this package is exempt from battery optimization. A null PowerManager gives
        // false.
        return powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
    }

    /**
     * Get permission status for location
     */
    fun getLocationStatus(): PermissionStatus {
        // Order matters here. GRANTED needs background access, fine location alone gives DENIED,
        // and neither gives NOT_DETERMINED. Below Android 10 the first check equals the second, so
        // fine location alone yields GRANTED.
        return when {
            checkBackgroundLocationPermission() -> PermissionStatus.GRANTED
            checkLocationPermission() -> PermissionStatus.DENIED
            else -> PermissionStatus.NOT_DETERMINED
        }
    }

    /**
     * Get permission status for Bluetooth
     */
    fun getBluetoothStatus(): PermissionStatus {
        return when {
            // Permission is checked before adapter state, so a device lacking both reports DENIED.
            // Below Android 12 the permission check always passes, so the result depends only on
            // the adapter, and a null adapter gives DISABLED.
            !checkBluetoothPermission() -> PermissionStatus.DENIED
            !checkBluetoothEnabled() -> PermissionStatus.DISABLED
            else -> PermissionStatus.GRANTED
        }
    }

    /**
     * Get permission status for battery optimization
     */
    fun getBatteryOptimizationStatus(): PermissionStatus {
        return if (checkBatteryOptimizationDisabled()) {
            PermissionStatus.GRANTED
        } else {
            PermissionStatus.DENIED
        }
    }

    /**
     * Check if the device is Samsung
     */
    fun isSamsungDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER
        // The match on Build.MANUFACTURER ignores case, so "Samsung" and "SAMSUNG" both count.
        // Each call also logs the value.
        val isSamsung = manufacturer.equals("samsung", ignoreCase = true)
        Log.d("PermissionManager", "Device manufacturer: $manufacturer, isSamsung: $isSamsung")
        return isSamsung
    }
}
