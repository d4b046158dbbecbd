/*
 * Holds one ranged beacon reading. The identifier joins uuid, major and minor with hyphens: uuid
 * U, major 1 and minor 2 give "U-1-2".
 */
package com.example.ibeaconsample.domain.model

// 検出されたビーコン情報
data class BeaconInfo(
    val uuid: String,
    val major: Int,
    val minor: Int,
    val rssi: Int,
    val distance: Double,
    val proximity: Proximity = Proximity.UNKNOWN,
    val lastSeenTimestamp: Long = System.currentTimeMillis()
) {
    enum class Proximity {
        IMMEDIATE, NEAR, FAR, UNKNOWN
    }

    // RegisteredBeacon.identifier と同じ形式
    val identifier: String get() = "$uuid-$major-$minor"

    val displayName: String get() = "Beacon ($major:$minor)"
}
