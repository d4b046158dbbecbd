/*
 * Exposes the settings screen's state as read-only StateFlows: whether location and notification
 * permissions are granted, a server nickname, an error message and two developer toggles. The init
 * block fills every flow once when the view model is built. checkPermissions stays public so the
 * screen can re-read grants later, for example after a permission prompt. Each toggle writes its
 * preference and updates its flow in the same coroutine, so the value shown matches what is saved.
 */
package com.example.ibeaconsample.presentation.viewmodel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ibeaconsample.domain.usecase.CheckRegistrationUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val context: Context,
    private val checkRegistrationUseCase: CheckRegistrationUseCase? = null
) : ViewModel() {

    companion object {
        private const val PREFS_NAME = "dev_settings"
        private const val KEY_NOTIFICATION_ENABLED = "notification_enabled"
        private const val KEY_API_ENABLED = "api_enabled"
    }

    /**
     * Private preferences that hold only the two developer toggles.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _hasLocationPermission = MutableStateFlow(false)
    val hasLocationPermission: StateFlow<Boolean> = _hasLocationPermission.asStateFlow()

    private val _hasNotificationPermission = MutableStateFlow(false)
    val hasNotificationPermission: StateFlow<Boolean> = _hasNotificationPermission.asStateFlow()

    private val _serverNickname = MutableStateFlow<String?>(null)
    val serverNickname: StateFlow<String?> = _serverNickname.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Starts as true, which is also the default that loadDevSettings uses when no preference has
     * been saved yet.
     */
    private val _isNotificationEnabled = MutableStateFlow(true)
    val isNotificationEnabled: StateFlow<Boolean> = _isNotificationEnabled.asStateFlow()

    private val _isApiEnabled = MutableStateFlow(true)
    val isApiEnabled: StateFlow<Boolean> = _isApiEnabled.asStateFlow()

    init {
        checkPermissions()
        loadUserInfo()
        loadDevSettings()
    }

    private fun loadDevSettings() {
        // A missing key reads as true, so both features are on until someone turns them off.
        _isNotificationEnabled.value = prefs.getBoolean(KEY_NOTIFICATION_ENABLED, true)
        _isApiEnabled.value = prefs.getBoolean(KEY_API_ENABLED, true)
    }

    fun toggleNotification(enabled: Boolean) {
        // The coroutine runs on the IO dispatcher because it touches preferences. Setting a
        // StateFlow value from that thread is allowed.
        viewModelScope.launch(Dispatchers.IO) {
            prefs.edit().putBoolean(KEY_NOTIFICATION_ENABLED, enabled).apply()
            _isNotificationEnabled.value = enabled
        }
    }

    fun toggleApi(enabled: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            prefs.edit().putBoolean(KEY_API_ENABLED, enabled).apply()
            _isApiEnabled.value = enabled
        }
    }

    fun checkPermissions() {
        val locationGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        _hasLocationPermission.value = locationGranted

        // Android 13 (TIRAMISU) and later require a runtime grant for posting notifications. Older
        // versions have no such permission, so they count as granted.
        val notificationGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
        _hasNotificationPermission.value = notificationGranted
    }

    private fun loadUserInfo() {
        // If no use case was supplied, the nickname stays null.
        _serverNickname.value = checkRegistrationUseCase?.getServerNickname()
    }

    fun clearError() {
        _errorMessage.value = null
    }
}
