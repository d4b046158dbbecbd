/*
 * Turns a list of registered beacons into Android ScanFilter objects that match Apple manufacturer
 * data (company ID 0x004C) starting with the iBeacon indicator bytes 0x02 0x15. createScanFilters
 * is the only public entry point. With no beacons it returns one generic filter keyed on those two
 * bytes alone. Otherwise it removes duplicate beacon UUIDs and builds one filter for each distinct
 * UUID, matching the indicator plus the 16 UUID bytes. The class keeps no state between calls.
 */
package com.example.ibeaconsample.data.datasource.filter

import android.bluetooth.le.ScanFilter
import android.util.Log
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import java.nio.ByteBuffer
import java.util.UUID

/**
 * ScanFilter生成ファクトリー
 *
 * Android O以降の始動条件（ScanFilter）を生成します。
 *
 * ## UUID-Specific Filtering
 * 登録済みビーコンが指定されている場合、各UUIDに対して個別のフィルターを生成します。
 * これにより、OSレベルでフィルタリングされ、無関係なビーコンはコールバックすら発火しません。
 *
 * 例: 3つのビーコンを監視する場合
 * - ByteBuffer.wrap(uuid1).array() 用フィルター
 * - ByteBuffer.wrap(uuid2).array() 用フィルター
 * - ByteBuffer.wrap(uuid3).array() 用フィルター
 */
class ScanFilterFactory {
    companion object {
        private const val TAG = "ScanFilterFactory"
        private const val APPLE_COMPANY_ID = 0x004C // 76 (Apple社)
    }

    /**
     * 登録済みビーコンに対応するScanFilterリストを生成
     * 登録済みビーコンがある場合はUUID-specific filtering、ない場合はApple iBeaconフィルター
     *
     * @param registeredBeacons 登録済みビーコンリスト（nullまたは空の場合はApple iBeaconフィルター）
     * @return OSレベルフィルタリング条件
     */
    fun createScanFilters(
        registeredBeacons: List<RegisteredBeacon>? = null
    ): List<ScanFilter> {
        // A null list and an empty list take the same branch, so the result always has at least
        // one filter.
        return when {
            registeredBeacons.isNullOrEmpty() -> {
                // 登録済みビーコンなし → Apple iBeaconフィルター（マニュファクチャラーIDのみ使用）
                Log.d(TAG, "Creating generic iBeacon manufacturer filter for Android O+")
                listOf(createGenericIBeaconFilter())
            }

            else -> {
                // 登録済みビーコンあり → UUID-specific filtering
                val uniqueUuids = registeredBeacons.map { it.uuid }.toSet()
                // The set compares UUID strings exactly as given, so three beacons with one UUID
                // but different major/minor yield a single filter, while the same UUID in
                // different letter case is not merged.
                Log.d(TAG, "Creating ${uniqueUuids.size} UUID-specific filters for registered beacons")
                uniqueUuids.map { uuid -> createUuidSpecificFilter(uuid) }
            }
        }
    }

    /**
     * 特定のUUIDに対するフィルターを生成
     * iBeacon indicator（2バイト）とUUID（16バイト）の計18バイトでフィルタリング
     */
    private fun createUuidSpecificFilter(uuidString: String): ScanFilter {
        // A malformed uuid string makes UUID.fromString throw, and the exception propagates out of
        // createScanFilters.
        val uuid = UUID.fromString(uuidString)

        // UUIDを16バイト配列に変換
        val uuidBytes = ByteBuffer.wrap(ByteArray(16))
            .putLong(uuid.mostSignificantBits)
            .putLong(uuid.leastSignificantBits)
            .array()

        // iBeacon manufacturer dataの構造:
        // 最初の2バイト: 0x02 0x15 (iBeacon indicator)
        // 次の16バイト: UUID
        val manufacturerDataPrefix = byteArrayOf(
            0x02.toByte(),
            0x15.toByte()
        )

        // 完全なデータ: [0x02, 0x15] + UUID(16 bytes)
        val fullData = manufacturerDataPrefix + uuidBytes

        // マスク: 最初の18バイトすべてをマッチ
        val dataMask = ByteArray(18) { 0xFF.toByte() }

        // ByteBuffer is big-endian by default, so the UUID bytes follow the text order; for
        // example, 01234567-89ab-… gives 0x01 0x23 0x45 0x67 0x89 0xAB…. The company ID is passed
        // separately, so fullData byte 0 lines up with 0x02, and data and mask must have the same
        // length.
        val filter = ScanFilter.Builder()
            .setManufacturerData(APPLE_COMPANY_ID, fullData, dataMask)
            .build()

        Log.d(TAG, "Created UUID filter for: $uuidString")
        return filter
    }

    /**
     * Appleのメーカーデータのうち、iBeacon indicator（0x02 0x15）のみでマッチするフィルター
     */
    private fun createGenericIBeaconFilter(): ScanFilter {
        // iBeacon indicator bytes: 0x02 0x15
        val manufacturerDataPrefix = byteArrayOf(
            0x02.toByte(),
            0x15.toByte()
        )

        // The two 0xFF bytes require an exact match on the indicator only, so any iBeacon
        // advertisement passes whatever UUID, major or minor it carries.
        val dataMask = byteArrayOf(
            0xFF.toByte(),
            0xFF.toByte()
        )

        return ScanFilter.Builder()
            .setManufacturerData(APPLE_COMPANY_ID, manufacturerDataPrefix, dataMask)
            .build()
            .also {
                Log.d(TAG, "Using generic iBeacon manufacturer filter")
            }
    }
}
