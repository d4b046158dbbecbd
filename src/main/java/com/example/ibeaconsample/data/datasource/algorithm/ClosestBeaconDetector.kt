/*
 * Picks which registered beacon the device is closest to, using RSSI readings that accumulate over
 * time. processRangingResult fills a per-beacon history map, keyed by identifier and holding only
 * the last 10 seconds of samples. findClosestBeaconByGlobalTrimmedMean and checkPeriodicReport
 * read that history to pick a beacon by trimmed average. checkAndNotify throttles calls and
 * applies sample-count, hysteresis and wait-time gates before it reports a change. The chosen
 * beacon lives in lastClosestBeacon, which all paths read and write; it can be saved to and
 * restored from SharedPreferences and is cleared after 60 seconds without any detection.
 */
package com.example.ibeaconsample.data.datasource.algorithm

import android.content.SharedPreferences
import android.util.Log
import com.example.ibeaconsample.domain.model.BeaconInfo

/**
 * 最接近信标检测器
 *
 * Beacon 检测算法:
 * 1. 多样本累积: 每次测距结果累积到历史 Map
 * 2. 全局截尾均值: 每个信标: 取历史值，去掉20%异常值，计算平均
 * 3. 时间只用于新鲜度校验: Now() - lastSeenTimeStamp < 2000ms
 * 4. 硬门槛: 样本数和平均值差距双重过滤
 */
class ClosestBeaconDetector(private val sharedPreferences: SharedPreferences) {

    companion object {
        private const val TAG = "ClosestBeaconDetector"

        // 常量配置
        private const val RSSI_HYSTERESIS = 10
        /**
         * How long, in ms, checkAndNotify waits after the previous beacon's lastSeenTimestamp
         * before switching away from a beacon that is no longer in the detected map.
         */
        private const val MIN_WAIT_TIME = 2000L
        /**
         * Calls to checkAndNotify within this many ms of the last accepted check only update the
         * pending candidate.
         */
        private const val THROTTLE_DURATION = 300L
        /**
         * A new beacon needs at least this many samples in rssiHistory before it can replace a
         * previous beacon that is still present.
         */
        private const val MIN_SAMPLES_FOR_SWITCH = 5
        const val BEACON_HISTORY_DURATION = 3000L
        const val CLOSEST_BEACON_TIMEOUT = 60000L
        private const val KEY_LAST_CLOSEST_BEACON = "last_closest_beacon"
        private const val BEACON_DATA_SEPARATOR = "|"
        /**
         * At 0.0 the penalty is always 0, so the effective RSSI equals the raw RSSI.
         */
        private const val AGE_PENALTY_PER_SECOND = 0.0
    }

    // 状态变量
    private var lastClosestBeacon: BeaconInfo? = null
    /**
     * Stays 0 until onBeaconDetected or setLastDetectedTime sets it, and checkTimeoutAndClear does
     * nothing while it is 0.
     */
    private var lastAnyBeaconDetectedTime: Long = 0
    private var isRestoring = false

    private var lastCheckTime: Long = 0
    /**
     * Strongest candidate seen during the throttle window; checkAndNotify uses it in place of the
     * current argument on the next accepted check.
     */
    private var pendingClosest: BeaconInfo? = null
    private var pendingAllBeacons: Map<String, BeaconInfo>? = null

    /**
     * RSSI 历史记录
     * key: beaconKey(uuid.major.minor), value: RSSI 历史列表(含时间戳)
     */
    private val rssiHistory: MutableMap<String, MutableList<RSSIMeasurement>> = mutableMapOf()

    /**
     * This runs after lastClosestBeacon's null initializer above, so the restored value is kept
     * rather than overwritten.
     */
    init {
        restoreLastClosestBeacon()
    }

    /**
     * 保存当前 closestBeacon 到 SharedPreferences
     */
    fun saveCurrentBeacon() {
        // A null current beacon removes the stored key instead of writing an entry.
        saveLastClosestBeacon(lastClosestBeacon)
    }

    /**
     * 清除当前 closestBeacon (API 失败时调用，允许下次检测重试)
     */
    fun clearCurrentBeacon() {
        // Only the in-memory value is cleared; the stored copy remains until saveCurrentBeacon
        // runs again.
        lastClosestBeacon = null
        Log.d(TAG, "🔄 lastClosestBeacon cleared (API failed, will retry on next detection)")
    }

    /**
     * 计算有效 RSSI（时过境迁，考虑信号老化）
     */
    fun calculateEffectiveRSSI(beacon: BeaconInfo, now: Long): Int {
        // Example: seen 3500 ms ago gives 3.5 seconds; times the penalty rate, truncated to Int,
        // is subtracted from rssi.
        val staleSeconds = (now - beacon.lastSeenTimestamp) / 1000.0
        val penalty = (staleSeconds * AGE_PENALTY_PER_SECOND).toInt()
        return beacon.rssi - penalty
    }

    /**
     * 找到 RSSI + 新鲜度评分最高的信标
     */
    fun findClosestBeacon(beacons: List<BeaconInfo>): BeaconInfo? {
        if (beacons.isEmpty()) return null

        val now = System.currentTimeMillis()
        var bestBeacon = beacons[0]
        var bestEffectiveRSSI = calculateEffectiveRSSI(bestBeacon, now)

        for (i in 1 until beacons.size) {
            val beacon = beacons[i]
            val effectiveRSSI = calculateEffectiveRSSI(beacon, now)
            // Strict comparison means that on a tie the earlier beacon in the list wins.
            if (effectiveRSSI > bestEffectiveRSSI) {
                bestBeacon = beacon
                bestEffectiveRSSI = effectiveRSSI
            }
        }

        return bestBeacon
    }

    /**
     * 处理 beaconsRanged 回调：累积 RSSI 到历史 Map，并清理超时数据
     */
    fun processRangingResult(beacons: List<BeaconInfo>) {
        val now = System.currentTimeMillis()

        // 累积入历史 Map
        for (beacon in beacons) {
            // Every beacon in one callback gets the same timestamp now, so one call adds exactly
            // one sample per listed beacon.
            val beaconKey = beacon.identifier
            val history = rssiHistory.getOrPut(beaconKey) { mutableListOf() }
            history.add(RSSIMeasurement(beacon.rssi, now))
        }

        // 清理超过10秒的旧数据
        val cutoff = now - 10000L
        // Pruning covers every key, not just those in this callback, so beacons that stop
        // appearing age out after 10 seconds.
        for ((_, measurements) in rssiHistory) {
            measurements.removeAll { it.timestamp < cutoff }
        }

        // 清理空的历史记录
        rssiHistory.entries.removeAll { it.value.isEmpty() }

        Log.d(TAG, "📊 RSSI History: ${rssiHistory.size} beacons, total ${rssiHistory.values.sumOf { it.size }} samples")
    }

    /**
     * 全局截尾均值算法：所有信标混合排序，统一剪尾
     *
     * 算法:
     * 1. 收集所有信标的所有 RSSI 样本
     * 2. 全局排序
     * 3. 统一剪尾: 去掉极大值的20% + 极小值的20%
     * 4. 每个信标的平均 = 其样本中落在有效范围内的平均值
     * 5. 选平均后 RSSI 最大的
     *
     * @param registeredBeacons 仅从注册信标中选择
     * @return 截尾均值最大的已注册信标，如果没有注册信标则返回 null
     */
    fun findClosestBeaconByGlobalTrimmedMean(registeredBeacons: List<BeaconInfo>): BeaconInfo? {
        // 仅保留注册信标
        val registeredKeys = registeredBeacons.map { it.identifier }.toSet()
        // Unregistered beacons are excluded before trimming, so their samples never shift the trim
        // bounds.
        val filteredHistory = rssiHistory.filter { it.key in registeredKeys }

        if (filteredHistory.isEmpty()) {
            Log.d(TAG, "📊 GTM: No RSSI history for registered beacons")
            return null
        }

        // 收集所有样本
        val allSamples = mutableListOf<Int>()
        for ((_, measurements) in filteredHistory) {
            allSamples.addAll(measurements.map { it.rssi })
        }

        if (allSamples.isEmpty()) {
            Log.d(TAG, "📊 GTM: No RSSI samples")
            return null
        }

        // 全局排序
        allSamples.sort()

        // 只剪尾巴(仅当样本数>=5时)
        val trimmed = if (allSamples.size >= 5) {
            // Example: 12 samples gives trimCount 2, so the valid range runs from the 3rd-lowest
            // to the 3rd-highest value. Samples outside the trim positions that equal a bound are
            // still kept by the range filter below.
            val trimCount = (allSamples.size * 0.2).toInt()
            val minValidRssi = allSamples[trimCount]
            val maxValidRssi = allSamples[allSamples.size - 1 - trimCount]
            Log.d(TAG, "📊 GTM: Trim $trimCount samples from each end, valid range: $minValidRssi ~ $maxValidRssi dBm")
            minValidRssi..maxValidRssi
        } else {
            Log.d(TAG, "📊 GTM: Less than 5 samples, no trimming")
            // With fewer than 5 samples the range covers every Int, so every sample counts.
            Int.MIN_VALUE..Int.MAX_VALUE
        }

        // 为每个信标计算截尾平均
        val beaconAverages = mutableListOf<Pair<String, Double>>()
        for ((beaconKey, measurements) in filteredHistory) {
            // A beacon whose samples all fall outside the global range gets no average and cannot
            // be chosen.
            val validRssiList = measurements.map { it.rssi }.filter { it in trimmed }
            if (validRssiList.isNotEmpty()) {
                val avg = validRssiList.average()
                beaconAverages.add(beaconKey to avg)
            }
        }

        if (beaconAverages.isEmpty()) {
            Log.d(TAG, "📊 GTM: No valid averages after trimming")
            return null
        }

        // 找平均RSSI最大的
        val maxBeacon = beaconAverages.maxByOrNull { it.second }

        maxBeacon?.let { (beaconKey, avg) ->
            Log.d(TAG, "📊 GTM Result: $beaconKey with avg ${String.format("%.1f", avg)} dBm")
        }

        // The result is the matching instance from registeredBeacons, so its rssi and timestamp
        // are the caller's, not the averaged values.
        return maxBeacon?.first?.let { beaconKey ->
            registeredBeacons.firstOrNull { it.identifier == beaconKey }
        }
    }

    /**
     * 获取指定信标的平均 RSSI（基于最近10秒历史）
     */
    private fun getAverageRssi(beaconKey: String): Double? {
        // Plain mean over all samples in the 10-second window, without trimming; used only by the
        // hysteresis check.
        val measurements = rssiHistory[beaconKey] ?: return null
        if (measurements.isEmpty()) return null
        return measurements.map { it.rssi }.average()
    }

    /**
     * 获取指定信标的历史样本数
     */
    private fun getSampleCount(beaconKey: String): Int {
        return rssiHistory[beaconKey]?.size ?: 0
    }

    // Periodic fallback timer
    private var lastPeriodicReportTime: Long? = null

    /**
     * Periodic fallback: report closest beacon every 10 seconds based on the GTM algorithm
     * Called during scan to ensure regular updates
     *
     * @param registeredBeacons 仅从注册信标中选择
     * @return Beacon if GTM algorithm returned a valid result
     */
    fun checkPeriodicReport(registeredBeacons: List<BeaconInfo>): BeaconInfo? {
        val now = System.currentTimeMillis()

        // A null timer means no report has succeeded yet, so the first call is never skipped.
        if (lastPeriodicReportTime != null) {
            val elapsed = (now - lastPeriodicReportTime!!) / 1000.0
            if (elapsed < 10.0) {
                Log.d(TAG, "⏱️ Periodic: ${String.format("%.1f", elapsed)}s < 10.0s, skipping")
                return null
            }
        }

        // 使用GTM算法，仅从注册信标中选择最近的
        val closest = findClosestBeaconByGlobalTrimmedMean(registeredBeacons)
        if (closest == null) {
            Log.d(TAG, "⏱️ Periodic: No beacon from GTM algorithm")
            return null
        }

        // The timer only advances when GTM finds a beacon, so an empty result is retried on the
        // next call rather than after 10 seconds.
        lastPeriodicReportTime = now

        // 【关键】GTM结果已经是样本平均最大的，直接使用即可
        // 无需再通过其他检查（如滞后检查）
        if (lastClosestBeacon?.identifier != closest.identifier) {
            Log.i(TAG, "📊 GTM beacon differs from current: ${lastClosestBeacon?.identifier} → ${closest.identifier}")
            lastClosestBeacon = closest
            return closest
        }

        Log.i(TAG, "📊 GTM confirms current beacon: ${closest.identifier}")
        return closest
    }

    /**
     * Reset periodic timer (call when beacon changes)
     */
    fun resetPeriodicTimer() {
        lastPeriodicReportTime = System.currentTimeMillis()
        Log.d(TAG, "🔄 Periodic timer reset (beacon changed)")
    }

    /**
     * 检查并判断是否需要通知 beacon 变化
     *
     * @param closest findClosestBeacon() 找到的最接近 beacon
     * @param allDetectedBeacons 所有检测到的信标
     * @return true 如果需要通知，false 否则
     */
    fun checkAndNotify(closest: BeaconInfo, allDetectedBeacons: Map<String, BeaconInfo>): Boolean {
        val now = System.currentTimeMillis()

        // 节流检查
        if (now - lastCheckTime < THROTTLE_DURATION) {
            val pending = pendingClosest
            // A weaker or equal reading never replaces the pending one, so the strongest candidate
            // of the window survives. The call still returns false either way.
            if (pending != null && closest.rssi <= pending.rssi) {
                Log.d(TAG, "⏱️ Throttled: ${closest.rssi}dBm ≤ pending ${pending.rssi}dBm")
            } else {
                pendingClosest = closest
                pendingAllBeacons = allDetectedBeacons
                Log.d(TAG, "⏱️ Throttled & updated pending: ${closest.rssi}dBm (${now - lastCheckTime}ms)")
            }
            return false
        }

        // 确定要使用的数据
        val dataClosest = pendingClosest ?: closest
        val dataAllBeacons = pendingAllBeacons ?: allDetectedBeacons
        pendingClosest = null
        pendingAllBeacons = null
        lastCheckTime = now

        // Hysteresis and wait time checks
        val prevBeacon = lastClosestBeacon
        // With no previous beacon, every gate is skipped and the first accepted candidate is
        // reported at once.
        if (prevBeacon != null) {
            val prevKey = prevBeacon.identifier
            val newKey = dataClosest.identifier
            val prevBeaconPresent = dataAllBeacons.containsKey(prevKey)

            if (prevKey != newKey) {
                if (prevBeaconPresent) {
                    // 样本数检查：新信标收集足够样本才切换
                    val sampleCount = getSampleCount(newKey)
                    // Example: 4 samples in history for the new key blocks the switch even if its
                    // RSSI is much stronger.
                    if (sampleCount < MIN_SAMPLES_FOR_SWITCH) {
                        Log.d(TAG,
                            "🔒 Not enough samples: $newKey has $sampleCount < ${MIN_SAMPLES_FOR_SWITCH} required")
                        return false
                    }

                    // Falls back to the single reading when a beacon has no history, such as a
                    // restored previous beacon.
                    val newAvgRSSI = getAverageRssi(newKey) ?: dataClosest.rssi.toDouble()
                    val prevAvgRSSI = getAverageRssi(prevKey) ?: prevBeacon.rssi.toDouble()
                    val diff = newAvgRSSI - prevAvgRSSI

                    // Example: new average -62 and previous -75 gives diff 13, which is at least
                    // 10, so the switch goes ahead; -68 against -75 gives 7 and blocks it.
                    if (diff < RSSI_HYSTERESIS) {
                        Log.d(TAG, "🔒 Hysteresis: avg RSSI diff ${String.format("%.1f", diff)}dBm < ${RSSI_HYSTERESIS}dBm")
                        Log.d(TAG, "   $newKey avg: ${String.format("%.1f", newAvgRSSI)}dBm (${sampleCount} samples)")
                        Log.d(TAG, "   $prevKey avg: ${String.format("%.1f", prevAvgRSSI)}dBm")
                        return false
                    } else {
                        Log.i(TAG, "🔄 Hysteresis passed: avg diff ${String.format("%.1f", diff)}dBm >= ${RSSI_HYSTERESIS}dBm")
                        Log.i(TAG, "   $newKey avg: ${String.format("%.1f", newAvgRSSI)}dBm (${sampleCount} samples)")
                    }
                } else {
                    // A beacon restored from SharedPreferences keeps its saved timestamp, so this
                    // gap is usually already past 2000 ms.
                    val timeSinceLast = now - prevBeacon.lastSeenTimestamp
                    if (timeSinceLast < MIN_WAIT_TIME) {
                        Log.d(TAG, "⏳ Waiting for previous beacon: ${timeSinceLast}ms < ${MIN_WAIT_TIME}ms")
                        return false
                    }
                    Log.i(TAG, "⚡ Previous beacon gone ${timeSinceLast}ms, switching to new beacon")
                }
            } else {
                // 同一信标：仅刷新数据，不通知
                lastClosestBeacon = dataClosest
                // The same beacon never triggers a notification; only its stored reading is
                // refreshed.
                return false
            }
        }

        // Save state for next comparison
        val oldClosestBeacon = lastClosestBeacon
        // Reached either on a first detection or when a switch passed its gate; the caller is told
        // true only here.
        lastClosestBeacon = dataClosest

        // Log the change
        if (oldClosestBeacon != null) {
            Log.i(TAG, "🎯 Closest beacon changed:")
            Log.i(TAG, "  From: ${oldClosestBeacon.displayName}")
            Log.i(TAG, "    └─ RSSI: ${oldClosestBeacon.rssi}dBm, Distance: ${String.format("%.2f", oldClosestBeacon.distance)}m")
            Log.i(TAG, "  To: ${dataClosest.displayName}")
            Log.i(TAG, "    └─ RSSI: ${dataClosest.rssi}dBm, Distance: ${String.format("%.2f", dataClosest.distance)}m")
        } else {
            Log.i(TAG, "🎯 First closest beacon detected:")
            Log.i(TAG, "  ${dataClosest.displayName}")
            Log.i(TAG, "    └─ RSSI: ${dataClosest.rssi}dBm, Distance: ${String.format("%.2f", dataClosest.distance)}m")
        }

        return true
    }

    fun reset() {
        // Clears every piece of in-memory state, including history, but leaves the stored
        // SharedPreferences entry untouched.
        lastClosestBeacon = null
        lastAnyBeaconDetectedTime = 0
        lastCheckTime = 0
        pendingClosest = null
        pendingAllBeacons = null
        lastPeriodicReportTime = null
        rssiHistory.clear()
        Log.d(TAG, "Closest beacon tracking reset")
    }

    private fun saveLastClosestBeacon(beacon: BeaconInfo?) {
        if (beacon == null) {
            sharedPreferences.edit().remove(KEY_LAST_CLOSEST_BEACON).apply()
            Log.d(TAG, "💾 Cleared lastClosestBeacon from SharedPreferences")
            return
        }

        // Stored as uuid|major|minor|rssi|lastSeenTimestamp; restoreLastClosestBeacon splits on
        // the same separator in this order.
        val beaconData = listOf(
            beacon.uuid,
            beacon.major.toString(),
            beacon.minor.toString(),
            beacon.rssi.toString(),
            beacon.lastSeenTimestamp.toString()
        ).joinToString(BEACON_DATA_SEPARATOR)

        sharedPreferences.edit().putString(KEY_LAST_CLOSEST_BEACON, beaconData).apply()
        Log.d(TAG, "💾 Saved lastClosestBeacon to SharedPreferences: ${beacon.displayName}")
    }

    private fun restoreLastClosestBeacon() {
        // With no stored entry, nothing is restored and lastClosestBeacon stays null.
        val beaconData = sharedPreferences.getString(KEY_LAST_CLOSEST_BEACON, null) ?: return

        try {
            isRestoring = true
            val parts = beaconData.split(BEACON_DATA_SEPARATOR)
            // Fewer than 5 fields leaves the stored value in place and restores nothing; a number
            // that fails to parse is handled by the catch, which removes the key.
            if (parts.size >= 5) {
                val uuid = parts[0]
                val major = parts[1].toInt()
                val minor = parts[2].toInt()
                val rssi = parts[3].toInt()
                val lastSeenTimestamp = parts[4].toLong()

                val beacon = BeaconInfo(
                    uuid = uuid,
                    major = major,
                    minor = minor,
                    rssi = rssi,
                    distance = calculateDistanceFromRssi(rssi),
                    proximity = BeaconInfo.Proximity.UNKNOWN,
                    lastSeenTimestamp = lastSeenTimestamp
                )

                lastClosestBeacon = beacon
                Log.i(TAG, "📂 Restored lastClosestBeacon from SharedPreferences: ${beacon.displayName}")
                Log.d(TAG, "  └─ UUID: $uuid, Major: $major, Minor: $minor, RSSI: $rssi")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restore lastClosestBeacon: ${e.message}")
            sharedPreferences.edit().remove(KEY_LAST_CLOSEST_BEACON).apply()
        } finally {
            isRestoring = false
        }
    }

    private fun calculateDistanceFromRssi(rssi: Int): Double {
        // An rssi of 0 returns -1.0 instead of a distance.
        if (rssi == 0) {
            return -1.0
        }
        // Example: rssi -50 gives ratio about 0.847 and about 0.19 from the power branch; rssi -59
        // gives ratio 1.0 and about 0.89976 + 0.111 = 1.01.
        val ratio = rssi.toDouble() / -59.0
        return if (ratio < 1.0) {
            Math.pow(ratio, 10.0)
        } else {
            val accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111
            accuracy
        }
    }

    fun getCurrentClosestBeacon(): BeaconInfo? = lastClosestBeacon

    fun onBeaconDetected() {
        lastAnyBeaconDetectedTime = System.currentTimeMillis()
        Log.d(TAG, "🕐 Beacon detected, updated lastAnyBeaconDetectedTime")
    }

    fun checkTimeoutAndClear(): Boolean {
        // Returns false until a detection time exists and a beacon is set, so it only reports a
        // timeout while a beacon is held.
        if (lastAnyBeaconDetectedTime == 0L) return false
        if (lastClosestBeacon == null) return false

        val timeSinceLastDetection = System.currentTimeMillis() - lastAnyBeaconDetectedTime

        return if (timeSinceLastDetection >= CLOSEST_BEACON_TIMEOUT) {
            Log.i(TAG, "⏰ Timeout! No beacon detected for ${timeSinceLastDetection / 1000}s (>= 60s)")
            Log.i(TAG, "  Previous closest beacon: ${lastClosestBeacon?.displayName}")
            Log.i(TAG, "  Setting closestBeacon to null")
            // The detection time is not reset, but later calls return false at the null check
            // until a new beacon is set.
            lastClosestBeacon = null
            true
        } else {
            false
        }
    }

    fun getLastDetectedTime(): Long = lastAnyBeaconDetectedTime

    /**
     * Lets the caller set or restore the detection time that the 60-second timeout is measured
     * from.
     */
    fun setLastDetectedTime(time: Long) {
        lastAnyBeaconDetectedTime = time
        Log.d(TAG, "🕐 lastAnyBeaconDetectedTime set to $time")
    }
}
