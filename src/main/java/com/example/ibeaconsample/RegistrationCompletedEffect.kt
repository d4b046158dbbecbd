package com.example.ibeaconsample

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Once no registration dialog is open and the user is registered, tells the view model.
internal class RegistrationCompletedEffect(
    private val activity: MainActivity,
    private val showRegistrationDialog: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Rechecks the stored registration when it runs, so a closed dialog with no saved registration
     * leaves the view model untouched.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        if (!showRegistrationDialog.value &&
            activity.checkRegistrationUseCase.hasRegistration()) {
            Log.d("MainActivity", "LaunchedEffect: Notifying MainViewModel of registration state")
            activity.mainViewModel.updateUserRegistrationState(true)
        }
    }
}
