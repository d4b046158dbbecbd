/*
 * Draws the nickname field of the registration dialog as a controlled text field. It shows the
 * value held in the view model's nickname state and sends every edit back through updateNickname,
 * so typed text appears only once that state changes. The byte counter text and the over-limit
 * flag come from the same view model and drive the supporting text, its colour and the field's
 * error state.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction

import com.example.ibeaconsample.presentation.ui.theme.body
import com.example.ibeaconsample.presentation.ui.theme.caption
import com.example.ibeaconsample.presentation.ui.theme.destructive
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground
import com.example.ibeaconsample.presentation.viewmodel.UserRegistrationViewModel

/**
 * Nickname input field of the registration dialog, with the UTF-8 byte counter.
 */
internal class NicknameInputField(
    private val focusManager: FocusManager,
    private val viewModel: UserRegistrationViewModel,
    private val nicknameState: State<String>,
) {
    @Composable
    operator fun invoke() {
        // Read after the nickname state so the counter follows each input
        val nickname = nicknameState.value
        // Going over the limit does not block input. It only turns the counter red and puts the
        // field in its error state.
        val byteCountText = viewModel.byteCountText
        val isOverLimit = viewModel.isOverLimit

        // Only the focused and unfocused border colours are overridden, so the default error
        // border still shows when isOverLimit is true. Done on the keyboard clears focus and does
        // not submit anything.
        OutlinedTextField(
            value = nickname,
            onValueChange = viewModel::updateNickname,
            modifier = Modifier.fillMaxWidth(),
            textStyle = body.copy(color = foregroundStrong),
            label = {
                Text(
                    text = "닉네임",
                    style = caption
                )
            },
            supportingText = {
                Text(
                    text = byteCountText,
                    style = caption,
                    color = if (isOverLimit) destructive else mutedForeground
                )
            },
            isError = isOverLimit,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent
            )
        )
    }
}
