package com.example.ibeaconsample.domain.usecase

import android.bluetooth.le.ScanResult
import com.example.ibeaconsample.domain.model.BeaconInfo

/**
 * Use case for parsing iBeacon advertisement data.
 *
 * This use case delegates to the provided parser function.
 */
class ParseBeaconUseCase(
    private val parser: (ScanResult) -> BeaconInfo?
) {
    /**
     * Parses iBeacon metadata from a scan result.
     *
     * @param scanResult The BLE scan result
     * @return BeaconInfo if the parser recognizes the result, null otherwise
     */
    operator fun invoke(scanResult: ScanResult): BeaconInfo? {
        return parser(scanResult)
    }

    /**
     * Parses iBeacon metadata from a list of scan results.
     *
     * @param scanResults List of BLE scan results
     * @return List of BeaconInfo for the results the parser recognizes
     */
    fun parseAll(scanResults: List<android.bluetooth.le.ScanResult>): List<BeaconInfo> {
        return scanResults.mapNotNull { scanResult ->
            parser(scanResult)
        }
    }
}
