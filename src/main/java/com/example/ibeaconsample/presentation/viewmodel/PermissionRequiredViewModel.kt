/*
 * Backs a permission-required screen with three jobs. It passes on the PermissionManager's
 * permission state flow, turns the manager's location, Bluetooth and battery-optimization statuses
 * into display labels and settings-button visibility, and opens system settings screens. The
 * status getters call the manager on every read, so callers see current values without a cache. A
 * readiness flag turns true two seconds after construction. Every intent starts from the
 * application context rather than an Activity, so each carries FLAG_ACTIVITY_NEW_TASK.
 */
package com.example.ibeaconsample.presentation.viewmodel

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ibeaconsample.data.datasource.PermissionManager
import com.example.ibeaconsample.domain.model.PermissionState
import com.example.ibeaconsample.domain.model.PermissionStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PermissionRequiredViewModel(
    application: Application,
    private val permissionManager: PermissionManager
) : AndroidViewModel(application) {

    companion object {
        /**
         * Wait in milliseconds before isPermissionCheckReady turns true, so 2000 means two seconds
         * after the ViewModel is created.
         */
        const val PERMISSION_CHECK_DELAY_MS = 2000L
    }

    /**
     * Hands out the manager's own flow, so collectors see whatever the manager emits, including
     * after refreshPermissions.
     */
    val permissionState: StateFlow<PermissionState> = permissionManager.permissionState

    // 권한 체크 준비 상태 (2초 지연 후 true)
    private val _isPermissionCheckReady = MutableStateFlow(false)
    /**
     * Read-only view; only the init block writes the backing flow, and only from false to true.
     */
    val isPermissionCheckReady: StateFlow<Boolean> = _isPermissionCheckReady.asStateFlow()

    // 권한 상태 텍스트 제공
    val locationStatusText: String
        get() = when (permissionManager.getLocationStatus()) {
            PermissionStatus.GRANTED -> "항상 허용됨"
            PermissionStatus.DENIED -> "앱 사용 중에만 허용됨"
            PermissionStatus.NOT_DETERMINED -> "미결정"
            PermissionStatus.DISABLED -> "비활성화"
        }

    val bluetoothStatusText: String
        get() = when (permissionManager.getBluetoothStatus()) {
            PermissionStatus.GRANTED -> "켜짐"
            PermissionStatus.DISABLED -> "꺼짐"
            PermissionStatus.NOT_DETERMINED -> "확인 중..."
            PermissionStatus.DENIED -> "권한 없음"
        }

    val batteryOptimizationStatusText: String
        get() = when (permissionManager.getBatteryOptimizationStatus()) {
            PermissionStatus.GRANTED -> "예외 허용됨"
            PermissionStatus.DENIED -> "최적화됨 (예외 필요)"
            else -> "확인 중..."
        }

    // 권한 상태 확인
    val locationStatus: PermissionStatus
        get() = permissionManager.getLocationStatus()

    val bluetoothStatus: PermissionStatus
        get() = permissionManager.getBluetoothStatus()

    val batteryOptimizationStatus: PermissionStatus
        get() = permissionManager.getBatteryOptimizationStatus()

    init {
        // 2초 지연 후 권한 체크 준비 완료
        viewModelScope.launch {
            delay(PERMISSION_CHECK_DELAY_MS)
            _isPermissionCheckReady.value = true
        }
    }

    fun refreshPermissions() {
        // 권한 상태 재확인
        permissionManager.refreshPermissionState()
    }

    fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // Uses a package-scheme URI with this app's package name, so the details page opens
            // for this app and not a list of apps.
            data = Uri.fromParts("package", getApplication<Application>().packageName, null)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        getApplication<Application>().startActivity(intent)
    }

    fun openBluetoothSettings() {
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // If the enable-Bluetooth request cannot be started, any exception falls through to the
        // general Bluetooth settings screen.
        try {
            getApplication<Application>().startActivity(intent)
        } catch (e: Exception) {
            val settingsIntent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            getApplication<Application>().startActivity(settingsIntent)
        }
    }

    fun openBatteryOptimizationSettings() {
        // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS: 배터리 최적화 예외 요청 대화상자 표시
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            // The package URI names this app as the one asking for the exemption.
            data = Uri.parse("package:${getApplication<Application>().packageName}")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        getApplication<Application>().startActivity(intent)
    }

    // 권한 설정 버튼 표시 여부 확인
    fun shouldShowLocationSettingsButton(): Boolean {
        val status = permissionManager.getLocationStatus()
        // Shows the button for DENIED or NOT_DETERMINED; GRANTED and DISABLED hide it.
        return status == PermissionStatus.DENIED || status == PermissionStatus.NOT_DETERMINED
    }

    fun shouldShowBluetoothSettingsButton(): Boolean {
        val status = permissionManager.getBluetoothStatus()
        // This differs from the location check: DISABLED shows the button here, and NOT_DETERMINED
        // hides it.
        return status == PermissionStatus.DENIED || status == PermissionStatus.DISABLED
    }

    fun shouldShowBatteryOptimizationButton(): Boolean {
        // Only DENIED shows the button; NOT_DETERMINED and DISABLED hide it.
        return permissionManager.getBatteryOptimizationStatus() == PermissionStatus.DENIED
    }

    val isSamsungDevice: Boolean
        get() = permissionManager.isSamsungDevice()

    fun openSamsungBatterySettings() {
        try {
            // 삼성 Device Care 배터리 설정
            val intent = Intent().apply {
                // Names one vendor battery screen directly by package and class. On devices
                // without it, startActivity throws and control moves to the catch below.
                component = ComponentName(
                    "com.samsung.android.lool",
                    "com.samsung.android.sm.battery.ui.BatteryActivity"
                )
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            getApplication<Application>().startActivity(intent)
            Log.d("PermissionRequiredVM", "Opened Samsung Device Care Battery settings")
        } catch (e: Exception) {
            // Falls back to this app's details page. If that also fails, the error is only logged,
            // so this method never throws to the caller.
            Log.w("PermissionRequiredVM", "Failed to open Samsung Battery settings, using fallback", e)
            // Fallback: 앱 상세 설정
            try {
                val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", getApplication<Application>().packageName, null)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                getApplication<Application>().startActivity(fallbackIntent)
            } catch (e2: Exception) {
                Log.e("PermissionRequiredVM", "Failed to open app settings", e2)
            }
        }
    }
}
