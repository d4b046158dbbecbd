/*
 * Holds one registered iBeacon's identity (uuid, major, minor), its monitoring and ranging flags,
 * latest state and timestamps; being an immutable data class, updates arrive as copies.
 */
package com.example.ibeaconsample.domain.model

// 登録済みビーコン情報
data class RegisteredBeacon(
    val uuid: String,
    val major: Int,
    val minor: Int,
    val alias: String = "",
    val isMonitoring: Boolean = true,
    val isRanging: Boolean = true,
    val registeredTimestamp: Long = System.currentTimeMillis(),
    val monitoringState: MonitoringState = MonitoringState.UNKNOWN,
    val lastRangingInfo: BeaconInfo? = null,
    val consecutiveMissCount: Int = 0,
    val lastSeenTimestamp: Long = System.currentTimeMillis()
) {
    enum class MonitoringState {
        INSIDE, OUTSIDE, UNKNOWN
    }

    /**
     * Joined with hyphens, so uuid U, major 1, minor 2 gives U-1-2.
     */
    val identifier: String get() = "$uuid-$major-$minor"

    val displayName: String get() {
        return if (alias.isNotEmpty()) alias else "Beacon ($major:$minor)"
    }
}
