/*
 * Declares a cache for beacon lists; load and last-updated date are nullable, so callers must
 * handle an empty cache.
 */
package com.example.ibeaconsample.domain.repository

import com.example.ibeaconsample.domain.model.RegisteredBeacon
import java.util.Date

// ビーコンキャッシュ関連のリポジトリインターフェース
interface BeaconCacheRepository {
    fun loadCachedBeacons(): List<RegisteredBeacon>?
    fun cacheBeacons(beacons: List<RegisteredBeacon>)
    fun getLastUpdatedDate(): Date?
    val hasCachedBeacons: Boolean
    fun clearCache()
}
