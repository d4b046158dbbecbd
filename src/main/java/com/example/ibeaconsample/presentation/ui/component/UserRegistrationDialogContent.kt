/*
 * Builds the body of a nickname registration dialog as a vertical Compose layout: a heading and
 * hint, an info banner, a nickname input, an optional error alert and a full-width register
 * button. The three State objects passed in are read during composition, so a change to the
 * nickname, error message or loading flag recomposes the parts that depend on them. Pressing the
 * button hands control to the view model's registerUser, passing along the completion callback.
 * The class keeps no state of its own and is drawn by calling the instance like a function from
 * inside a column scope.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.foundation.layout.Spacer

import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.background
import com.example.ibeaconsample.presentation.ui.theme.border
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.heading1
import com.example.ibeaconsample.presentation.ui.theme.info
import com.example.ibeaconsample.presentation.ui.theme.infoMuted
import com.example.ibeaconsample.presentation.ui.theme.body
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground
import com.example.ibeaconsample.presentation.viewmodel.UserRegistrationViewModel

/**
 * Constructor fields hold everything the composable needs, so callers render it with
 * instance(scope); the State values are only read here and never written.
 */
internal class UserRegistrationDialogContent(
    private val viewModel: UserRegistrationViewModel,
    private val onRegistrationComplete: () -> Unit,
    private val focusManager: FocusManager,
    private val nicknameState: State<String>,
    private val errorMessageState: State<String?>,
    private val isLoadingState: State<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(Spacing.spacing6),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Welcome to iBeacon",
                style = heading1,
                color = foregroundStrong
            )
            Spacer(
                modifier = Modifier.height(Spacing.spacing2)
            )
            Text(
                text = "Enter your nickname to get started",
                style = body,
                color = mutedForeground
            )
            Spacer(
                modifier = Modifier.height(Spacing.spacing6)
            )
            // Info banner tinted with the muted info colour, with an info-coloured thin border at
            // 30% opacity.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(Spacing.radiusMedium),
                color = infoMuted,
                border = BorderStroke(
                    width = Spacing.borderThin,
                    color = info.copy(alpha = 0.3f)
                )
            ) {
                Row(
                    modifier = Modifier.padding(Spacing.spacing3)
                ) {
                    Icon(
                        imageVector = Icons.Default.Info,
                        contentDescription = null,
                        tint = info
                    )
                }
            }
            Spacer(
                modifier = Modifier.height(Spacing.spacing5)
            )
            // A NicknameInputField is built with the same focus manager, view model and nickname
            // state, and is invoked right away inside the Surface content lambda.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(Spacing.radiusMedium),
                color = background,
                border = BorderStroke(
                    width = Spacing.borderThin,
                    color = border
                ),
                content = { NicknameInputField(
                    focusManager,
                    viewModel,
                    nicknameState
                )() }
            )
            // Copying the value into a local lets the null check smart-cast it to String for the
            // alert, which a State property's value cannot do directly.
            val errorMessage = errorMessageState.value
            // When the message is null, neither the spacer nor the alert is emitted, so the button
            // moves up by that gap.
            if (errorMessage != null) {
                Spacer(
                    modifier = Modifier.height(Spacing.spacing3)
                )
                ShadcnAlert(
                    errorMessage,
                    variant = AlertVariant.Destructive
                )
            }
            Spacer(
                modifier = Modifier.height(Spacing.spacing5)
            )
            // While loading, the label reads "등록 중..." (Registering...), otherwise "등록하기"
            // (Register); the icon below is dropped in the same case.
            val buttonText = if (isLoadingState.value) "등록 중..." else "등록하기"
            // Whether the button is enabled comes only from viewModel.isRegisterEnabled, and the
            // loading flag is not checked here. Whether and when onRegistrationComplete runs is
            // decided by registerUser.
            ShadcnButton(
                text = buttonText,
                onClick = { viewModel.registerUser(onRegistrationComplete) },
                enabled = nicknameState.value.let { viewModel.isRegisterEnabled }, // 닉네임을 읽어 입력이 바뀔 때 다시 구성
                variant = ButtonVariant.Default,
                size = ButtonSize.Large,
                icon = if (isLoadingState.value) null else Icons.Default.Person,
                fullWidth = true
            )
        }
    }
}
