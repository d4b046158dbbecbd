/*
 * Records app events through an EventRepository and trims stored history after each write. Each
 * helper builds a BeaconEvent with a fixed EventType and a Korean message, then passes it to
 * logEvent, so every event is added first and pruned second. All methods suspend and must be
 * called from a coroutine.
 */
package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.BeaconEvent
import com.example.ibeaconsample.domain.model.EventType
import com.example.ibeaconsample.domain.repository.EventRepository

/**
 * 이벤트 로깅 UseCase
 *
 * 앱 내 이벤트를 기록하고 최대 100개까지만 유지합니다.
 * 최신 100개 이벤트만 유지하고 나머지는 자동 삭제
 */
class LogEventUseCase(
    private val eventRepository: EventRepository
) {
    companion object {
        /**
         * Passed as the limit to deleteOldEvents on every log call.
         */
        private const val MAX_EVENTS = 100
    }

    suspend fun logEvent(event: BeaconEvent) {
        eventRepository.addEvent(event)
        // Pruning runs after the insert, so the new event is counted against MAX_EVENTS.
        eventRepository.deleteOldEvents(MAX_EVENTS)
    }

    suspend fun logScanStarted() {
        logEvent(
            BeaconEvent(
                type = EventType.SCAN_STARTED,
                message = "비콘 스캔 시작됨"
            )
        )
    }

    suspend fun logScanStopped() {
        logEvent(
            BeaconEvent(
                type = EventType.SCAN_STOPPED,
                message = "비콘 스캔 중지됨"
            )
        )
    }

    /**
     * The beaconName value appears only in the message text, while beaconIdentifier is stored in
     * its own field on the event.
     */
    suspend fun logBeaconEntered(beaconName: String, beaconIdentifier: String) {
        logEvent(
            BeaconEvent(
                type = EventType.BEACON_ENTERED,
                message = "비콘 영역 진입: $beaconName",
                beaconIdentifier = beaconIdentifier
            )
        )
    }

    suspend fun logBeaconExited(beaconName: String, beaconIdentifier: String) {
        logEvent(
            BeaconEvent(
                type = EventType.BEACON_EXITED,
                message = "비콘 영역 이탈: $beaconName",
                beaconIdentifier = beaconIdentifier
            )
        )
    }

    suspend fun logClosestBeaconChanged(beaconName: String, beaconIdentifier: String, rssi: Int, distance: Double) {
        // The distance is formatted to two decimals, so 1.2345 becomes "1.23".
        val distanceStr = "%.2f".format(distance)
        logEvent(
            BeaconEvent(
                type = EventType.CLOSEST_BEACON_CHANGED,
                message = "가장 가까운 비콘: $beaconName (${rssi}dBm, ${distanceStr}m)",
                beaconIdentifier = beaconIdentifier
            )
        )
    }

    /**
     * Like the scan events, this event sets no beaconIdentifier.
     */
    suspend fun logNoBeaconDetected() {
        logEvent(
            BeaconEvent(
                type = EventType.NO_BEACON_DETECTED,
                message = "비콘이 감지되지 않았습니다."
            )
        )
    }
}
