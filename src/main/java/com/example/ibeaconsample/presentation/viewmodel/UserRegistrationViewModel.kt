/*
 * Holds the state for a nickname registration screen: a nickname seeded by NicknameGenerator plus
 * loading and error flags, all exposed as read-only StateFlows. Edits go through updateNickname,
 * and the getters recompute the byte count and button state from current values on each read.
 * registerUser calls the use case on the IO dispatcher, then either runs the callback on Main or
 * publishes an error.
 */
package com.example.ibeaconsample.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ibeaconsample.domain.usecase.RegisterUserUseCase
import com.example.ibeaconsample.domain.util.NicknameGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UserRegistrationViewModel(
    private val registerUserUseCase: RegisterUserUseCase
) : ViewModel() {

    companion object {
        private const val MAX_NICKNAME_BYTES = 18
    }

    private val _nickname = MutableStateFlow(NicknameGenerator.generate())
    val nickname: StateFlow<String> = _nickname.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Counts UTF-8 bytes, not characters: an ASCII letter is 1 byte and a Hangul syllable is 3, so
     * six syllables already reach the 18-byte limit.
     */
    val currentByteCount: Int
        get() = _nickname.value.toByteArray(Charsets.UTF_8).size

    val isOverLimit: Boolean
        get() = currentByteCount > MAX_NICKNAME_BYTES

    val byteCountText: String
        get() = "$currentByteCount/$MAX_NICKNAME_BYTES 바이트"

    val isRegisterEnabled: Boolean
        get() = _nickname.value.isNotBlank() && !isOverLimit && !_isLoading.value

    fun updateNickname(input: String) {
        // Remove spaces
        val filtered = input.replace(" ", "")
        val byteCount = filtered.toByteArray(Charsets.UTF_8).size

        // An edit that would exceed the limit is dropped whole, so the previous nickname stays; it
        // is not truncated.
        if (byteCount <= MAX_NICKNAME_BYTES) {
            _nickname.value = filtered
        }
    }

    fun registerUser(onSuccess: () -> Unit) {
        // While a request runs, isLoading keeps this false, so repeated taps start no second
        // request.
        if (!isRegisterEnabled) return

        _isLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            _errorMessage.value = null

            registerUserUseCase(_nickname.value)
                .onSuccess {
                    _isLoading.value = false
                    // The surrounding coroutine runs on IO, so the callback is dispatched to Main.
                    launch(Dispatchers.Main) {
                        onSuccess()
                    }
                }
                .onFailure { throwable ->
                    _isLoading.value = false
                    // Falls back to the fixed Korean text when the exception carries no message.
                    _errorMessage.value = throwable.message ?: "등록에 실패했습니다."
                }
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }
}
