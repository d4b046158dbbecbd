/*
 * Persists the registered-beacon list as JSON in a private SharedPreferences file, with a
 * last-updated timestamp written in the same edit. cacheBeacons converts each beacon to
 * CachedBeaconData and serializes the list with Gson, and loadCachedBeacons reverses this.
 * clearCache removes both keys together, so the timestamp never outlives the list. Encoding and
 * decoding failures are logged and become null or a no-op instead of being thrown.
 */
package com.example.ibeaconsample.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.repository.BeaconCacheRepository
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date

class BeaconCacheRepositoryImpl(
    context: Context
) : BeaconCacheRepository {

    companion object {
        private const val TAG = "BeaconCacheRepository"
        private const val PREFS_NAME = "beacon_cache_prefs"
        private const val KEY_CACHED_BEACONS = "cached_beacons"
        private const val KEY_LAST_UPDATED = "last_updated"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val gson = Gson()

    /**
     * Returns null both when nothing was cached and when the stored JSON fails to decode, so the
     * result alone does not tell those cases apart.
     */
    override fun loadCachedBeacons(): List<RegisteredBeacon>? {
        val json = prefs.getString(KEY_CACHED_BEACONS, null)
        if (json == null) {
            Log.d(TAG, "No cached beacons found")
            return null
        }
        return try {
            // The TypeToken keeps the List element type, which Gson would otherwise lose to
            // erasure and decode entries as maps.
            val type = object : TypeToken<List<CachedBeaconData>>() {}.type
            val dataList: List<CachedBeaconData> = gson.fromJson(json, type)
            val beacons = dataList.map { it.toRegisteredBeacon() }
            Log.d(TAG, "Loaded ${beacons.size} cached beacons")
            beacons
        } catch (e: Exception) {
            Log.e(TAG, "Failed to decode cached beacons", e)
            null
        }
    }

    override fun cacheBeacons(beacons: List<RegisteredBeacon>) {
        // On failure nothing is written, so the earlier cache and timestamp stay as they were.
        try {
            val dataList = beacons.map { CachedBeaconData.from(it) }
            val json = gson.toJson(dataList)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following load in this process sees the new list.
            prefs.edit()
                .putString(KEY_CACHED_BEACONS, json)
                .putLong(KEY_LAST_UPDATED, System.currentTimeMillis())
                .apply()
            Log.d(TAG, "Cached ${beacons.size} beacons")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache beacons", e)
        }
    }

    /**
     * True whenever the key exists, even if its JSON later fails to decode and loadCachedBeacons
     * returns null.
     */
    override val hasCachedBeacons: Boolean
        get() = prefs.contains(KEY_CACHED_BEACONS)

    override fun getLastUpdatedDate(): Date? {
        // A missing key yields the default 0, so any timestamp of 0 or less reads as never
        // updated.
        val timestamp = prefs.getLong(KEY_LAST_UPDATED, 0)
        return if (timestamp > 0) Date(timestamp) else null
    }

    override fun clearCache() {
        prefs.edit()
            .remove(KEY_CACHED_BEACONS)
            .remove(KEY_LAST_UPDATED)
            .apply()
        Log.d(TAG, "Cache cleared")
    }

    /**
     * Internal data class for JSON serialization.
     * Only persists server-side fields (uuid, major, minor, alias).
     * On deserialization the other fields take their defaults, and
     * lastSeenTimestamp is set to the current time.
     */
    private data class CachedBeaconData(
        val uuid: String,
        val major: Int,
        val minor: Int,
        val alias: String
    ) {
        fun toRegisteredBeacon(): RegisteredBeacon {
            return RegisteredBeacon(
                uuid = uuid,
                major = major,
                minor = minor,
                alias = alias,
                lastSeenTimestamp = System.currentTimeMillis()
            )
        }

        companion object {
            fun from(beacon: RegisteredBeacon): CachedBeaconData {
                return CachedBeaconData(
                    uuid = beacon.uuid,
                    major = beacon.major,
                    minor = beacon.minor,
                    alias = beacon.alias
                )
            }
        }
    }
}
