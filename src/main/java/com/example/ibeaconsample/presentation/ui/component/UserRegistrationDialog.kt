/*
 * Shows the nickname registration dialog. It turns the view model's nickname, error and loading
 * flows into Compose State. It then hands those State objects, not their values, to
 * UserRegistrationDialogContent, which is built and invoked with the Column's scope to render the
 * body.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.window.Dialog

import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.background
import com.example.ibeaconsample.presentation.viewmodel.UserRegistrationViewModel

/**
 * User registration dialog (nickname input)
 * It is not dismissed by the user; it closes when the registration completes.
 *
 * @param userRegistrationViewModel ViewModel holding the nickname and the registration state
 * @param onRegistrationComplete Callback after a successful registration
 */
@Composable
fun UserRegistrationDialog(
    userRegistrationViewModel: UserRegistrationViewModel,
    onRegistrationComplete: () -> Unit
) {
    // collectAsState keeps each flow subscribed while the dialog is in composition, and the
    // content re-reads a State whenever it changes.
    val nicknameState = userRegistrationViewModel.nickname.collectAsState()
    val errorMessageState = userRegistrationViewModel.errorMessage.collectAsState()
    val isLoadingState = userRegistrationViewModel.isLoading.collectAsState()
    val focusManager = LocalFocusManager.current

    // The empty dismiss handler ignores back presses and taps outside, so the dialog stays on
    // screen for as long as the caller keeps composing it.
    Dialog(onDismissRequest = {}) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(Spacing.radiusLarge),
            color = background
        ) {
            Column {
                UserRegistrationDialogContent(
                    userRegistrationViewModel,
                    onRegistrationComplete,
                    focusManager,
                    nicknameState,
                    errorMessageState,
                    isLoadingState
                )(this)
            }
        }
    }
}
