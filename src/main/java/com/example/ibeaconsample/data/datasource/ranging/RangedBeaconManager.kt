/*
 * Holds the current beacon list, with each beacon's monitoring state and last ranging info, in a
 * MutableStateFlow and exposes it read-only as rangedBeacons. Entries are matched by identifier.
 * Each mutator reads the value, builds a new list and assigns it back as a separate step.
 * initialize resets the given beacons to OUTSIDE with no ranging info. The update methods replace
 * or append entries, while removeBeacon, clear and clearAllRangingInfo shrink or blank the data.
 */
package com.example.ibeaconsample.data.datasource.ranging

import android.util.Log
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.model.RegisteredBeacon.MonitoringState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Ranged Beacon Manager Component
 *
 * ## Responsibility
 * RangedBeacon状態管理のみを担当します。
 * ビーコン状態をStateFlowで公開します。
 */
class RangedBeaconManager {
    companion object {
        private const val TAG = "RangedBeaconManager"
    }

    private val _rangedBeacons = MutableStateFlow<List<RegisteredBeacon>>(emptyList())
    /**
     * A StateFlow does not emit a value equal to its current one, so rebuilding a list with equal
     * contents does not reach collectors.
     */
    val rangedBeacons: Flow<List<RegisteredBeacon>> = _rangedBeacons.asStateFlow()

    /**
     * 現在のビーコンリストを取得
     */
    fun getCurrentBeacons(): List<RegisteredBeacon> = _rangedBeacons.value

    /**
     * 登録済みビーコンリストで初期化
     * すべてのビーコンを OUTSIDE 状態で開始
     *
     * @param registeredBeacons 登録済みビーコンリスト
     */
    fun initialize(registeredBeacons: List<RegisteredBeacon>) {
        // This replaces the whole list rather than merging, and an empty input makes the flow
        // empty.
        _rangedBeacons.value = registeredBeacons.map { beacon ->
            beacon.copy(
                monitoringState = MonitoringState.OUTSIDE,
                lastRangingInfo = null
            )
        }
        Log.d(TAG, "Initialized with ${registeredBeacons.size} beacons")
    }

    /**
     * 単一ビーコンを更新（既存なら置換、新規なら追加）
     *
     * @param beacon 更新するビーコン
     */
    fun updateBeacon(beacon: RegisteredBeacon) {
        // A mutable copy is built because changing the held list in place would not be seen as a
        // new value by the StateFlow.
        val currentList = _rangedBeacons.value.toMutableList()
        // Only the first entry with this identifier is replaced; any later duplicates remain.
        val index = currentList.indexOfFirst { it.identifier == beacon.identifier }

        if (index >= 0) {
            // 既存ビーコン: 置換
            currentList[index] = beacon
            Log.d(TAG, "Updated beacon: ${beacon.displayName}")
        } else {
            // 新規ビーコン: 追加
            currentList.add(beacon)
            Log.d(TAG, "Added new beacon: ${beacon.displayName}")
        }

        _rangedBeacons.value = currentList
    }

    /**
     * 複数ビーコンを一括更新（各ビーコンが存在しない場合は追加）
     *
     * @param beacons 更新するビーコンリスト
     */
    fun updateBeacons(beacons: List<RegisteredBeacon>) {
        // Empty input returns early, so no value is written and nothing is logged.
        if (beacons.isEmpty()) return

        val currentList = _rangedBeacons.value.toMutableList()

        // Inputs are applied in order against the growing list. Two inputs with the same new
        // identifier give one appended entry, which the second input then replaces.
        beacons.forEach { beacon ->
            val index = currentList.indexOfFirst { it.identifier == beacon.identifier }
            if (index >= 0) {
                // 既存ビーコン: 置換
                currentList[index] = beacon
            } else {
                // 新規ビーコン: 追加
                currentList.add(beacon)
            }
        }

        _rangedBeacons.value = currentList
        Log.d(TAG, "Batch updated ${beacons.size} beacons (total: ${currentList.size})")
    }

    /**
     * ビーコン状態を変換関数で更新
     *
     * @param identifier ビーコン識別子
     * @param transform 変換関数
     */
    fun updateBeaconState(
        identifier: String,
        transform: (RegisteredBeacon) -> RegisteredBeacon
    ) {
        val currentList = _rangedBeacons.value.toMutableList()
        val index = currentList.indexOfFirst { it.identifier == identifier }

        // For an unknown identifier, transform is not called and no value is written.
        if (index >= 0) {
            currentList[index] = transform(currentList[index])
            _rangedBeacons.value = currentList
        }
    }

    /**
     * ビーコンリスト全体を設定
     *
     * @param beacons 更新後のビーコンリスト
     */
    fun setBeacons(beacons: List<RegisteredBeacon>) {
        // The list is assigned as given, with no OUTSIDE reset and no merging by identifier,
        // unlike initialize and the update methods.
        _rangedBeacons.value = beacons
    }

    /**
     * 特定ビーコンを削除
     *
     * @param identifier ビーコン識別子
     */
    fun removeBeacon(identifier: String) {
        val currentList = _rangedBeacons.value
        val filteredList = currentList.filter { it.identifier != identifier }
        // 実際に削除された場合のみ更新
        if (filteredList.size < currentList.size) {
            _rangedBeacons.value = filteredList
            Log.d(TAG, "Removed beacon: $identifier")
        }
    }

    /**
     * すべてのRangedBeacon情報をクリア
     */
    fun clear() {
        _rangedBeacons.value = emptyList()
        Log.d(TAG, "Cleared all ranged beacons")
    }

    /**
     * すべてのビーコンの lastRangingInfo をnullにリセット
     *
     * 全ビーコンの lastRangingInfo をクリアして
     * 「最後に検出されたRSSI」のような古い情報の表示を防ぐ。
     */
    fun clearAllRangingInfo() {
        val currentList = _rangedBeacons.value
        if (currentList.isEmpty()) {
            Log.d(TAG, "No beacons to clear ranging info")
            return
        }

        // Monitoring states are kept and only lastRangingInfo becomes null, so an INSIDE beacon
        // stays INSIDE but loses its RSSI/distance.
        _rangedBeacons.value = currentList.map { beacon ->
            beacon.copy(lastRangingInfo = null)
        }

        Log.i(TAG, "⏰ Cleared lastRangingInfo for ${currentList.size} beacons (30s timeout)")
    }
}
