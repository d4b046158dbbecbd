package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.repository.BeaconRepository
import kotlinx.coroutines.flow.Flow

/**
 * Use case for starting and stopping beacon ranging.
 *
 * Returns a Flow of RegisteredBeacons.
 */
class RangeBeaconsUseCase(
    private val repository: BeaconRepository
) {
    /**
     * Starts beacon ranging and returns a Flow of ranged beacons.
     */
    operator fun invoke(): Flow<List<RegisteredBeacon>> {
        return repository.startRanging()
    }

    /**
     * Returns a flow that emits updates to ranged beacons.
     */
    fun observeRangedBeacons(): Flow<List<RegisteredBeacon>> {
        return repository.observeRangedBeacons()
    }

    /**
     * Stops beacon ranging.
     */
    suspend fun stop() {
        repository.stopRanging()
    }

    /**
     * Returns true if ranging is currently active.
     */
    fun isActive(): Boolean {
        return repository.isRangingActive()
    }
}
