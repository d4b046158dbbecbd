/*
 * Models the beacon list fetch as idle, loading, success with a count, or an error with a message.
 */
package com.example.ibeaconsample.domain.model

// 本番モードのビーコン読み込み状態
sealed class BeaconLoadingState {
    object Idle : BeaconLoadingState()
    object Loading : BeaconLoadingState()
    data class Success(val beaconCount: Int) : BeaconLoadingState()
    data class Error(val message: String) : BeaconLoadingState()
}
