/*
 * Sends a location report through UserRepository, either for a detected beacon or for no beacon,
 * and logs whether it worked.
 */
package com.example.ibeaconsample.domain.usecase

import android.util.Log
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.repository.UserRepository

class SendLocationReportUseCase(
    private val userRepository: UserRepository
) {
    companion object {
        private const val TAG = "SendLocationReportUseCase"
    }

    /**
     * The beacon's uuid, major and minor are logged before sending. A failure is only logged, not
     * thrown, so callers must check the returned Result.
     */
    suspend operator fun invoke(beacon: BeaconInfo): Result<Unit> {
        Log.d(TAG, "Sending location report for beacon: ${beacon.uuid}/${beacon.major}/${beacon.minor}")
        val result = userRepository.sendLocationReport(beacon)
        result.onSuccess {
            Log.i(TAG, "Location report sent successfully")
        }.onFailure { error ->
            Log.e(TAG, "Failed to send location report: ${error.message}")
        }
        return result
    }

    /**
     * This call takes no beacon, so the report's contents come from the repository.
     */
    suspend fun sendNoBeaconReport(): Result<Unit> {
        Log.d(TAG, "Sending no beacon report (empty values)")
        val result = userRepository.sendNoBeaconReport()
        result.onSuccess {
            Log.i(TAG, "No beacon report sent successfully")
        }.onFailure { error ->
            Log.e(TAG, "Failed to send no beacon report: ${error.message}")
        }
        return result
    }
}
