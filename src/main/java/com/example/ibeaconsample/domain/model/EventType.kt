/*
 * Kinds of beacon scanning and proximity events kept in the event log.
 */
package com.example.ibeaconsample.domain.model

// イベント種別
enum class EventType {
    SCAN_STARTED,
    SCAN_STOPPED,
    BEACON_ENTERED,
    BEACON_EXITED,
    CLOSEST_BEACON_CHANGED,
    NO_BEACON_DETECTED
}
