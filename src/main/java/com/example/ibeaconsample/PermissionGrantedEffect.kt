package com.example.ibeaconsample

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.ibeaconsample.domain.model.PermissionState
import kotlinx.coroutines.CoroutineScope

// Once no registration dialog is open and all permissions are granted, tells the view model and starts monitoring.
internal class PermissionGrantedEffect(
    private val activity: MainActivity,
    private val showRegistrationDialog: MutableState<Boolean>,
    private val permissionState: State<PermissionState>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs on every relaunch of the effect, so the notify and start calls may repeat. Both
     * conditions are read when it runs, not when the instance was created.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        if (!showRegistrationDialog.value &&
            permissionState.value.allPermissionsGranted) {
            Log.d("MainActivity", "LaunchedEffect: Notifying MainViewModel of permission state")
            activity.mainViewModel.updatePermissionState(true)
            activity.startBackgroundMonitoringIfNeeded()
        }
    }
}
