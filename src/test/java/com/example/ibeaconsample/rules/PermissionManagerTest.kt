/*
 * Drives PermissionManager through Robolectric shadows of the app's permissions, the Bluetooth
 * adapter and PowerManager. It changes one input at a time and calls refreshPermissionState after
 * each change. It checks the PermissionState fields and the status for location, Bluetooth and
 * battery. It shows that allPermissionsGranted drops when fine location, BLUETOOTH_SCAN, the
 * adapter or the battery optimisation exemption is missing. The permissionState flow is compared
 * with the latest refresh result.
 */
package com.example.ibeaconsample.rules

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.PermissionState
import com.example.ibeaconsample.domain.model.PermissionStatus.DENIED
import com.example.ibeaconsample.domain.model.PermissionStatus.DISABLED
import com.example.ibeaconsample.domain.model.PermissionStatus.GRANTED
import com.example.ibeaconsample.domain.model.PermissionStatus.NOT_DETERMINED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest {

    /**
     * These shadows are taken once per test instance. The test changes them to stand for the user
     * granting permissions or changing device settings.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val permissions = shadowOf(app)
    private val bluetooth = shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter)
    private val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)

    @Test
    fun statusesFollowEachPermissionAndDeviceSetting() {
        // Everything is denied or off before the manager is provided. AppModule is cleared first
        // so providePermissionManager builds it under these settings.
        permissions.denyPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        bluetooth.setEnabled(false)
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        AppModule.clear()
        val manager = AppModule.providePermissionManager(app)
        // With nothing granted, the state equals a default PermissionState(). Location reads
        // NOT_DETERMINED, while Bluetooth and battery read DENIED.
        assertEquals(PermissionState(), manager.permissionState.value)
        assertEquals(listOf(NOT_DETERMINED, DENIED, DENIED),
            listOf(manager.getLocationStatus(), manager.getBluetoothStatus(), manager.getBatteryOptimizationStatus()))

        permissions.grantPermissions(ACCESS_FINE_LOCATION)
        assertEquals(PermissionState(locationPermission = true), manager.refreshPermissionState())
        // Fine location alone sets locationPermission, but the location status stays DENIED until
        // background location is also granted.
        assertEquals("while in use only", DENIED, manager.getLocationStatus())
        permissions.grantPermissions(ACCESS_BACKGROUND_LOCATION)
        assertTrue(manager.refreshPermissionState().backgroundLocationPermission)
        assertEquals(GRANTED, manager.getLocationStatus())

        permissions.grantPermissions(BLUETOOTH_SCAN)
        // BLUETOOTH_SCAN alone leaves bluetoothPermission false; it needs BLUETOOTH_CONNECT as
        // well.
        assertFalse("connect still missing", manager.refreshPermissionState().bluetoothPermission)
        permissions.grantPermissions(BLUETOOTH_CONNECT)
        assertTrue(manager.refreshPermissionState().bluetoothPermission)
        // With both Bluetooth permissions granted but the adapter off, the status is DISABLED
        // rather than DENIED. So permission and device setting are reported apart.
        assertEquals("adapter off", DISABLED, manager.getBluetoothStatus())
        bluetooth.setEnabled(true)
        assertTrue(manager.refreshPermissionState().bluetoothEnabled)
        assertEquals(GRANTED, manager.getBluetoothStatus())

        // At this point everything is granted and on, except that the app is not exempt from
        // battery optimisation. That alone keeps allPermissionsGranted false.
        assertFalse("battery optimisation still on", manager.refreshPermissionState().allPermissionsGranted)
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(GRANTED, manager.getBatteryOptimizationStatus())
        assertTrue(manager.refreshPermissionState().allPermissionsGranted)
        // A fresh refresh must equal what the StateFlow holds, so the flow is updated by
        // refreshes.
        assertEquals("the StateFlow follows refreshes", manager.refreshPermissionState(), manager.permissionState.value)

        // Each requirement of allPermissionsGranted, taken away on its own.
        val requirements = mapOf<String, Pair<() -> Unit, () -> Unit>>(
            "location" to ({ permissions.denyPermissions(ACCESS_FINE_LOCATION) } to { permissions.grantPermissions(ACCESS_FINE_LOCATION) }),
            "bluetooth" to ({ permissions.denyPermissions(BLUETOOTH_SCAN) } to { permissions.grantPermissions(BLUETOOTH_SCAN) }),
            "bluetooth on" to ({ bluetooth.setEnabled(false) } to { bluetooth.setEnabled(true) })
        )
        // For each entry, first() removes one requirement and second() restores it. Restoring
        // matters because each later entry assumes everything else is still granted.
        requirements.forEach { (name, change) ->
            change.first()
            assertFalse(name, manager.refreshPermissionState().allPermissionsGranted)
            change.second()
            assertTrue(name, manager.refreshPermissionState().allPermissionsGranted)
        }
    }
}
