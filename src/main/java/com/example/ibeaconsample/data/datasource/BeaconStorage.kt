/*
 * Keeps the list of registered beacons in a StateFlow that callers observe through
 * registeredBeacons or read with getBeacons. In dev mode the constructor loads the list from
 * SharedPreferences, and saveBeacon, removeBeacon and updateBeacon each rewrite the whole stored
 * list before publishing the new value. In production mode the list starts empty and is filled by
 * setBeacons, while saveBeacon and removeBeacon return early without changing anything.
 */
package com.example.ibeaconsample.data.datasource

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.example.ibeaconsample.domain.config.BeaconConfiguration
import com.example.ibeaconsample.domain.model.RegisteredBeacon

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Storage for registered beacons
 *
 * In Development mode: Uses SharedPreferences for local storage
 * In Production mode: Starts with an empty list; beacons are set via setBeacons
 */
class BeaconStorage(
    context: Context,
    private val isDevMode: Boolean = BeaconConfiguration.isDevMode()
) {
    /**
     * Each beacon field is stored under one of these keys plus an "_index" suffix, such as uuid_0
     * or major_0, and beacon_count tells loadBeacons how many indices to read.
     */
    companion object {
        private const val TAG = "BeaconStorage"
        private const val PREFS_NAME = "beacon_storage"
        private const val KEY_BEACON_COUNT = "beacon_count"
        private const val KEY_UUID = "uuid"
        private const val KEY_MAJOR = "major"
        private const val KEY_MINOR = "minor"
        private const val KEY_ALIAS = "alias"
        private const val KEY_TIMESTAMP = "timestamp"
        private const val KEY_MISS_COUNT = "miss_count"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * The methods here build a new list and assign it to this flow rather than changing the
     * published list in place.
     */
    private val _registeredBeacons = MutableStateFlow<List<RegisteredBeacon>>(emptyList())
    val registeredBeacons: Flow<List<RegisteredBeacon>> = _registeredBeacons.asStateFlow()

    init {
        if (isDevMode) {
            Log.d(TAG, "Dev mode: Loading beacons from SharedPreferences")
            loadBeacons()
        } else {
            Log.d(TAG, "Prod mode: Loading hardcoded production beacons")
            loadProductionBeacons()
        }
    }

    /**
     * Save beacon to storage (persists to SharedPreferences in dev mode)
     */
    fun saveBeacon(beacon: RegisteredBeacon) {
        if (!isDevMode) {
            Log.d(TAG, "Prod mode: saveBeacon disabled")
            return
        }

        // Work on a copy so the published list stays unchanged until the new one is assigned.
        // Removing and then appending moves a replaced beacon to the end: with [A, B], saving a
        // new A gives [B, A].
        val currentBeacons = _registeredBeacons.value.toMutableList()

        // Remove if already exists
        currentBeacons.removeAll { it.identifier == beacon.identifier }

        // Add new beacon
        currentBeacons.add(beacon)

        // Prefs are written first and the flow updated after, but because the write uses apply(),
        // the disk write may finish after collectors already see the new list.
        saveBeaconsToPrefs(currentBeacons)
        _registeredBeacons.value = currentBeacons
    }

    /**
     * Remove beacon from storage
     */
    fun removeBeacon(identifier: String) {
        if (!isDevMode) {
            Log.d(TAG, "Prod mode: removeBeacon disabled")
            return
        }

        val currentBeacons = _registeredBeacons.value.toMutableList()
        // An identifier that is not present still rewrites the prefs and republishes an equal
        // list.
        currentBeacons.removeAll { it.identifier == identifier }
        saveBeaconsToPrefs(currentBeacons)
        _registeredBeacons.value = currentBeacons
    }

    /**
     * Update beacon and persist the changes to SharedPreferences
     */
    fun updateBeacon(beacon: RegisteredBeacon) {
        // This method has no dev-mode check, so in production it also writes the list to
        // SharedPreferences.
        val currentBeacons = _registeredBeacons.value.toMutableList()
        val index = currentBeacons.indexOfFirst { it.identifier == beacon.identifier }
        // An unknown identifier is ignored, with nothing added, written or published. A match
        // keeps its position, unlike in saveBeacon.
        if (index != -1) {
            currentBeacons[index] = beacon
            saveBeaconsToPrefs(currentBeacons)
            _registeredBeacons.value = currentBeacons
        }
    }

    /**
     * Get current registered beacons
     */
    fun getBeacons(): List<RegisteredBeacon> {
        return _registeredBeacons.value
    }

    /**
     * Load beacons from SharedPreferences
     */
    private fun loadBeacons() {
        val beacons = mutableListOf<RegisteredBeacon>()
        // A fresh install has no count stored, so it reads 0 and the list loads empty.
        val count = prefs.getInt(KEY_BEACON_COUNT, 0)

        for (i in 0 until count) {
            // An index with no stored uuid is skipped, so with count 3 and uuid_1 missing, two
            // beacons load. Other missing fields fall back to defaults, and a missing timestamp
            // becomes the load time.
            val uuid = prefs.getString("${KEY_UUID}_$i", null) ?: continue
            val major = prefs.getInt("${KEY_MAJOR}_$i", 0)
            val minor = prefs.getInt("${KEY_MINOR}_$i", 0)
            val alias = prefs.getString("${KEY_ALIAS}_$i", "") ?: ""
            val timestamp = prefs.getLong("${KEY_TIMESTAMP}_$i", System.currentTimeMillis())
            val missCount = prefs.getInt("${KEY_MISS_COUNT}_$i", 0)

            beacons.add(
                RegisteredBeacon(
                    uuid = uuid,
                    major = major,
                    minor = minor,
                    alias = alias,
                    registeredTimestamp = timestamp,
                    consecutiveMissCount = missCount
                )
            )
        }

        _registeredBeacons.value = beacons
    }

    /**
     * Save beacons to SharedPreferences
     */
    private fun saveBeaconsToPrefs(beacons: List<RegisteredBeacon>) {
        val editor = prefs.edit()
        // clear() wipes every key in the file, so shrinking from three beacons to two leaves no _2
        // entries behind.
        editor.clear()

        editor.putInt(KEY_BEACON_COUNT, beacons.size)

        beacons.forEachIndexed { index, beacon ->
            editor.putString("${KEY_UUID}_$index", beacon.uuid)
            editor.putInt("${KEY_MAJOR}_$index", beacon.major)
            editor.putInt("${KEY_MINOR}_$index", beacon.minor)
            editor.putString("${KEY_ALIAS}_$index", beacon.alias)
            editor.putLong("${KEY_TIMESTAMP}_$index", beacon.registeredTimestamp)
            editor.putInt("${KEY_MISS_COUNT}_$index", beacon.consecutiveMissCount)
        }

        // apply() updates the in-memory prefs at once and writes to disk in the background without
        // reporting errors.
        editor.apply()
    }

    /**
     * Start production mode with an empty beacon list
     */
    private fun loadProductionBeacons() {
        _registeredBeacons.value = emptyList()
        Log.d(TAG, "Prod mode: Starting with empty beacon list (will be loaded from API)")
    }

    /**
     * Set beacons from external source (e.g., API response)
     */
    fun setBeacons(beacons: List<RegisteredBeacon>) {
        // Only the in-memory list changes. Nothing goes to SharedPreferences, so in dev mode these
        // beacons are stored only once a later save, remove or update rewrites the list.
        _registeredBeacons.value = beacons
        Log.d(TAG, "Set ${beacons.size} beacons from API")
    }
}
