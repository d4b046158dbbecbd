/*
 * Logs a beacon-entered event for one matched beacon, passing its display name and identifier to
 * the log use case when invoked as a suspend function with a CoroutineScope.
 */
package com.example.ibeaconsample.presentation.receiver

import android.util.Log
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.usecase.LogEventUseCase
import kotlinx.coroutines.CoroutineScope

/**
 * 비콘 진입 로그 기록
 */
internal class BeaconEnteredEventLogger(
    private val logEventUseCase: LogEventUseCase,
    private val matchedBeacon: RegisteredBeacon
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception from the log call is written to Logcat and swallowed, so the calling
        // coroutine continues.
        try {
            logEventUseCase.logBeaconEntered(matchedBeacon.displayName, matchedBeacon.identifier)
        } catch (e: Exception) {
            Log.e("BeaconWakeUpReceiver", "Failed to log beacon entered event", e)
        }
    }
}
