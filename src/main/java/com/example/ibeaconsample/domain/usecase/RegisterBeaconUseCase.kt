package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.repository.BeaconRepository

/**
 * Use case for registering a beacon to the monitoring list.
 *
 * Allows users to explicitly register beacons they want to track.
 */
class RegisterBeaconUseCase(
    private val repository: BeaconRepository
) {
    /**
     * Registers the specified beacon to the monitoring list.
     *
     * @param beaconInfo The beacon to register
     * @param alias Optional user-defined display name
     */
    suspend operator fun invoke(beaconInfo: BeaconInfo, alias: String = "") {
        repository.registerBeacon(beaconInfo, alias)
    }
}
