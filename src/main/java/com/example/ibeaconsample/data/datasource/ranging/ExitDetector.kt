/*
 * Tracks, for each beacon identifier, how many scans in a row missed that beacon, and marks it
 * OUTSIDE once the count reaches the threshold. initialize seeds zero counters for the watched
 * beacons. Each scan result then goes through processExitDetection, which returns detected beacons
 * unchanged. For missing beacons, it increments the counter and returns a copy with the ranging
 * info cleared, set to OUTSIDE once the threshold is reached. Counters are reset only by
 * onBeaconDetected, initialize or clear, so detections must also be reported through
 * onBeaconDetected.
 */
package com.example.ibeaconsample.data.datasource.ranging

import android.util.Log
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.model.RegisteredBeacon.MonitoringState

/**
 * Exit Detector
 *
 * ## Responsibility
 * ビーコンの連続ミス回数を追跡し、OUTSIDE判定をより安定させる。
 * 6回連続で見失ったビーコンをOUTSIDEと判定します。
 *
 * ## Key Benefit
 * 瞬間的な受信の途切れを吸収して状態フラッピングを防ぐ。
 */
class ExitDetector {
    companion object {
        private const val TAG = "ExitDetector"
        /**
         * Example: with no detection reported between scans, misses go 1…5 and keep the state, and
         * the sixth consecutive miss returns the beacon as OUTSIDE.
         */
        private const val MISS_THRESHOLD = 6  // 6回の連続ミスでOUTSIDE判定
        private const val DETECTION_TIMEOUT = 2000L
    }

    // 連続ミス回数マップ: beaconIdentifier → missCount
    private val consecutiveMisses = mutableMapOf<String, Int>()

    /**
     * 初期化: 監視開始時にカウンタ群を初期化
     *
     * @param beacons 監視対象ビーコンリスト
     */
    fun initialize(beacons: List<RegisteredBeacon>) {
        // Clearing first drops counters for beacons no longer in the list, and every listed beacon
        // restarts at zero.
        consecutiveMisses.clear()
        beacons.forEach { beacon ->
            consecutiveMisses[beacon.identifier] = 0
        }
        Log.d(TAG, "Initialized miss counters for ${beacons.size} beacons")
    }

    /**
     * ビーコン検出通知
     * 連続ミスカウンタをリセットします
     *
     * @param identifier ビーコン識別子
     */
    fun onBeaconDetected(identifier: String) {
        // This also creates an entry for an identifier that was never passed to initialize.
        consecutiveMisses[identifier] = 0
    }

    /**
     * ミス回数をインクリメント
     *
     * @param identifier ビーコン識別子
     * @return インクリメント後のミス回数
     */
    fun incrementMissCount(identifier: String): Int {
        // An unknown identifier starts from 0, so its first miss returns 1. The count keeps rising
        // past the threshold while the beacon stays missing.
        val newCount = (consecutiveMisses[identifier] ?: 0) + 1
        consecutiveMisses[identifier] = newCount
        return newCount
    }

    /**
     * 現在のミス回数を取得
     *
     * @param identifier ビーコン識別子
     * @return 現在のミス回数（未登録の場合は0）
     */
    fun getMissCount(identifier: String): Int {
        return consecutiveMisses[identifier] ?: 0
    }

    /**
     * OUTSIDE判定チェック
     * ミス回数が閾値以上の場合、OUTSIDE判定
     *
     * @param identifier ビーコン識別子
     * @return true = OUTSIDE判定, false = まだINSIDE扱い
     */
    fun shouldExit(identifier: String): Boolean {
        // An unknown identifier counts as 0 and never exits. Because the check is >=, it stays
        // true on every miss after the sixth until a reset.
        val missCount = consecutiveMisses[identifier] ?: 0
        return missCount >= MISS_THRESHOLD
    }

    /**
     * Exit判定処理
     * 各ビーコンについてミス回数をカウントし、閾値を超えたらOUTSIDEに更新
     *
     * @param currentBeacons 現在のビーコンリスト
     * @param detectedIds 本スキャンで検出された identifier の集合
     * @return 更新後のビーコンリスト（OUTSIDE判定されたビーコンは更新済み）
     */
    fun processExitDetection(
        currentBeacons: List<RegisteredBeacon>,
        detectedIds: Set<String>
    ): List<RegisteredBeacon> {
        // The output keeps the size and order of currentBeacons. Identifiers in detectedIds that
        // are not in currentBeacons are ignored.
        return currentBeacons.map { beacon ->
            val identifier = beacon.identifier

            if (identifier in detectedIds) {
                // 検出された場合: そのまま返す
                beacon
            } else {
                // 見失った場合: ミスカウンタをインクリメント
                val previousMisses = getMissCount(identifier)
                // previousMisses is read before the increment, so the warning below fires only on
                // the step from 0 to 1 misses.
                val missCount = incrementMissCount(identifier)

                // INSIDE → miss1回目のみ warn（ノイズ抑制）
                if (previousMisses == 0 && beacon.monitoringState == MonitoringState.INSIDE) {
                    Log.w(TAG, "⚠ ${beacon.displayName} signal lost (will exit after ${MISS_THRESHOLD} consecutive misses)")
                }

                // The transition log is limited to beacons still INSIDE, so a beacon that is
                // already OUTSIDE is re-marked silently on each later miss.
                if (shouldExit(identifier)) {
                    // しきい値を超えた場合: OUTSIDE判定
                    if (beacon.monitoringState == MonitoringState.INSIDE) {
                        // INSIDE → OUTSIDE への遷移ログ
                        Log.i(TAG, "✗ [${beacon.displayName}] Beacon left range " +
                              "(after ${missCount} consecutive misses)")
                        Log.i(TAG, "  UUID: ${beacon.uuid}")
                        Log.i(TAG, "  Major: ${beacon.major}, Minor: ${beacon.minor}")
                    }
                    // copy keeps the identifier, UUID, major and minor, and changes only the state
                    // and ranging info.
                    beacon.copy(
                        monitoringState = MonitoringState.OUTSIDE,
                        lastRangingInfo = null  // OUTSIDE時はRSSI/距離情報をクリア
                    )
                } else {
                    // まだ閾値に達していない場合: 状態は維持しつつ、RSSI/距離情報をクリア
                    beacon.copy(
                        lastRangingInfo = null  // stale値を避ける
                    )
                }
            }
        }
    }

    /**
     * 全カウンタをクリア
     */
    fun clear() {
        consecutiveMisses.clear()
        Log.d(TAG, "Cleared all miss counters")
    }

    /**
     * 現在のDETECTION_TIMEOUT定数を取得
     */
    fun getDetectionTimeout(): Long = DETECTION_TIMEOUT

    /**
     * 現在のMISS_THRESHOLD定数を取得
     */
    fun getMissThreshold(): Int = MISS_THRESHOLD
}
