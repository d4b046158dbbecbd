/*
 * Implements BeaconRepository by forwarding scanning, ranging and intent-based scan calls to
 * BeaconScanner, and persistence calls to BeaconStorage. Each call that hands the scanner a beacon
 * list reads it from storage at that moment, so the scanner works from storage as it stood when
 * the call was made. The repository also remembers the receiver class of the last intent-based
 * scan. restartIntentBasedScan reuses it to start again with a fresh list.
 */
package com.example.ibeaconsample.data.repository

import android.content.BroadcastReceiver
import android.util.Log
import com.example.ibeaconsample.data.datasource.BeaconScanner
import com.example.ibeaconsample.data.datasource.BeaconStorage
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.repository.BeaconRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Repository implementation that coordinates between BeaconScanner and BeaconStorage.
 * Implements the domain layer's BeaconRepository interface.
 */
class BeaconRepositoryImpl(
    private val scanner: BeaconScanner,
    private val storage: BeaconStorage
) : BeaconRepository {

    // Internal StateFlow for registered beacons
    private val _registeredBeaconsState = MutableStateFlow<List<RegisteredBeacon>>(emptyList())

    init {
        // Load existing beacons on init
        _registeredBeaconsState.value = storage.getBeacons()
    }

    override fun startScanning(): Flow<List<BeaconInfo>> {
        return scanner.startScanning()
    }

    override suspend fun stopScanning() {
        scanner.stopScanning()
    }

    /**
     * Only uuid, major and minor are copied from the scan result. rssi, distance and proximity are
     * not stored, and lastSeenTimestamp is the registration time.
     */
    override suspend fun registerBeacon(beaconInfo: BeaconInfo, alias: String) {
        val registeredBeacon = RegisteredBeacon(
            uuid = beaconInfo.uuid,
            major = beaconInfo.major,
            minor = beaconInfo.minor,
            alias = alias,
            lastSeenTimestamp = System.currentTimeMillis()
        )
        storage.saveBeacon(registeredBeacon)
        _registeredBeaconsState.value = storage.getBeacons()
    }

    override suspend fun unregisterBeacon(identifier: String) {
        storage.removeBeacon(identifier)
        _registeredBeaconsState.value = storage.getBeacons()
    }

    override fun getRegisteredBeacons(): Flow<List<RegisteredBeacon>> {
        // Flow provided by storage, updated when stored beacons change
        return storage.registeredBeacons
    }

    /**
     * The list is a snapshot taken now, so beacons registered later are not ranged until ranging
     * is started again.
     */
    override fun startRanging(): Flow<List<RegisteredBeacon>> {
        // Initialize with current registered beacons
        val currentBeacons = storage.getBeacons()
        return scanner.startRanging(currentBeacons)
    }

    /**
     * Only returns the scanner's flow and does not start ranging itself.
     */
    override fun observeRangedBeacons(): Flow<List<RegisteredBeacon>> {
        return scanner.rangedBeacons
    }

    override suspend fun stopRanging() {
        scanner.stopRanging()
    }

    override fun isScanningActive(): Boolean = scanner.isScanningActive()

    override fun isRangingActive(): Boolean = scanner.isRangingActive()

    override fun getRegisteredBeaconsSync(): List<RegisteredBeacon> = storage.getBeacons()

    /**
     * Writes to storage only. The scanner's ranged list changes only through updateRangedBeacons
     * or initializeRangedBeacon.
     */
    override fun updateBeacon(beacon: RegisteredBeacon) {
        storage.updateBeacon(beacon)
    }

    override fun updateRangedBeacons(beacons: List<RegisteredBeacon>) {
        scanner.updateRangedBeacons(beacons)
    }

    override fun initializeRangedBeacon(beacon: RegisteredBeacon) {
        scanner.updateRangedBeacon(beacon)
    }

    override fun clearRangedBeacons() {
        scanner.clearRangedBeacons()
    }

    // Intent-based scan methods

    private var lastReceiverClass: Class<out BroadcastReceiver>? = null

    /**
     * The class is stored before the start is attempted, so restartIntentBasedScan can retry even
     * when this call returns false.
     */
    override fun startIntentBasedScan(receiverClass: Class<out BroadcastReceiver>): Boolean {
        lastReceiverClass = receiverClass
        val beacons = storage.getBeacons()
        return scanner.startIntentBasedScan(beacons, receiverClass)
    }

    /**
     * lastReceiverClass is kept after stopping, so a later restart can reuse it.
     */
    override fun stopIntentBasedScan() {
        scanner.stopIntentBasedScan()
    }

    override fun restartIntentBasedScan(): Boolean {
        val receiverClass = lastReceiverClass
        // Null only if startIntentBasedScan was never called on this instance, since the class is
        // held in memory.
        if (receiverClass == null) {
            Log.w("BeaconRepositoryImpl", "Cannot restart - no receiver class stored")
            return false
        }
        // Stop existing and restart with fresh beacon list
        scanner.stopIntentBasedScan()
        // Reading storage again picks up beacons registered or removed since the previous start.
        val beacons = storage.getBeacons()
        return scanner.startIntentBasedScan(beacons, receiverClass)
    }

    override fun clearAllRangingInfo() {
        scanner.clearAllRangingInfo()
    }
}
