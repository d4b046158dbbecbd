package com.example.ibeaconsample.domain.usecase

import android.content.BroadcastReceiver
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.repository.BeaconRepository
import kotlinx.coroutines.flow.Flow

/**
 * Use case for monitoring registered beacon list.
 *
 * Provides a flow of registered beacons from the repository.
 */
class MonitorBeaconsUseCase(
    private val repository: BeaconRepository
) {
    /**
     * Returns the current list of registered beacons.
     */
    fun getRegisteredBeacons(): List<RegisteredBeacon> {
        return repository.getRegisteredBeaconsSync()
    }

    /**
     * Returns a Flow that emits updates to the registered beacon list.
     */
    fun observeRegisteredBeacons(): Flow<List<RegisteredBeacon>> {
        return repository.getRegisteredBeacons()
    }

    /**
     * Updates a registered beacon.
     */
    fun updateBeacon(beacon: RegisteredBeacon) {
        repository.updateBeacon(beacon)
    }

    /**
     * Updates beacons with ranging information.
     */
    fun updateRangedBeacons(beacons: List<RegisteredBeacon>) {
        repository.updateRangedBeacons(beacons)
    }

    /**
     * Initializes a beacon for ranging.
     */
    fun initializeRangedBeacon(beacon: RegisteredBeacon) {
        repository.initializeRangedBeacon(beacon)
    }

    /**
     * Clears the ranged beacons.
     */
    fun clearRangedBeacons() {
        repository.clearRangedBeacons()
    }

    /**
     * Starts intent-based BLE scanning for monitored beacons.
     */
    fun startIntentBasedScan(receiverClass: Class<out BroadcastReceiver>): Boolean {
        return repository.startIntentBasedScan(receiverClass)
    }

    /**
     * Stops intent-based BLE scanning.
     */
    fun stopIntentBasedScan() {
        repository.stopIntentBasedScan()
    }

    /**
     * Restarts intent-based BLE scanning.
     */
    fun restartIntentBasedScan(): Boolean {
        return repository.restartIntentBasedScan()
    }

    /**
     * Clears all ranging-related information.
     */
    fun clearAllRangingInfo() {
        repository.clearAllRangingInfo()
    }
}
