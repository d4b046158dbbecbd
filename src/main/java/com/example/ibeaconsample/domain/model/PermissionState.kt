/*
 * Stores a snapshot of permission, Bluetooth and battery optimization flags. Each is- getter
 * returns the matching raw field.
 */
package com.example.ibeaconsample.domain.model

// 権限の状態
data class PermissionState(
    val locationPermission: Boolean = false,
    val backgroundLocationPermission: Boolean = false,
    val bluetoothPermission: Boolean = false,
    val bluetoothEnabled: Boolean = false,
    val batteryOptimizationDisabled: Boolean = false
) {
    val isLocationGranted: Boolean get() = locationPermission
    val isBackgroundLocationGranted: Boolean get() = backgroundLocationPermission
    val isBluetoothGranted: Boolean get() = bluetoothPermission
    val isBluetoothEnabled: Boolean get() = bluetoothEnabled
    val isBatteryOptimizationDisabled: Boolean get() = batteryOptimizationDisabled

    /**
     * Background location is not part of this check, so the result can be true while
     * backgroundLocationPermission is false.
     */
    val allPermissionsGranted: Boolean
        get() = locationPermission && bluetoothPermission && bluetoothEnabled && batteryOptimizationDisabled
}
