/*
 * Narrows parsed iBeacon scan results to registered beacons and hands them to the scanner for
 * ranging. Single and batch callbacks both parse with IBeaconParser, keep only identifiers found
 * in registeredBeacons, and record them in the shared detectedBeacons map. They then call
 * processRangingResults with only the beacons just matched. Unregistered or unparsable results
 * cause no call.
 */
package com.example.ibeaconsample.data.datasource

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log

import com.example.ibeaconsample.data.parser.IBeaconParser
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.model.RegisteredBeacon

import kotlinx.coroutines.channels.ProducerScope

/**
 * This class only adds or replaces entries in detectedBeacons and never removes them.
 */
class RangingScanCallback internal constructor(
    private val registeredBeacons: List<RegisteredBeacon>,
    private val detectedBeacons: MutableMap<String, BeaconInfo>,
    private val scanner: BeaconScanner,
    private val producerScope: ProducerScope<List<RegisteredBeacon>>
) : ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val beacon = IBeaconParser.parseIBeacon(result)
        if (beacon != null) {
            // Single beacon result: check if it's registered and update detectedBeacons
            val isRegistered = registeredBeacons.any { it.identifier == beacon.identifier }
            
            if (isRegistered) {
                // Overwrites any earlier entry with the same identifier, so the map keeps the
                // latest reading per beacon.
                detectedBeacons[beacon.identifier] = beacon
                // The last argument holds only this beacon, while detectedBeacons carries
                // everything matched so far.
                scanner.processRangingResults(
                    registeredBeacons,
                    scanner,
                    producerScope,
                    detectedBeacons,
                    listOf(beacon)
                )
            }
        }
    }
    
    override fun onBatchScanResults(results: List<ScanResult>) {
        val beacons = results.mapNotNull {
            result -> IBeaconParser.parseIBeacon(result)
        }
        
        // Filter only registered beacons
        val filteredBeacons = beacons.filter { beacon ->
            registeredBeacons.any { registered ->
                registered.identifier == beacon.identifier
            }
        }
        
        // If a batch has, say, three results and none are registered, neither the map nor
        // processRangingResults is touched.
        if (filteredBeacons.isNotEmpty()) {
            // Update detected beacons map
            filteredBeacons.forEach { beacon ->
                detectedBeacons[beacon.identifier] = beacon
            }
            
            // Process the registered beacons found in this batch
            scanner.processRangingResults(
                registeredBeacons,
                scanner,
                producerScope,
                detectedBeacons,
                filteredBeacons
            )
        }
    }
    
    override fun onScanFailed(errorCode: Int) {
        // The error is only logged and is not sent through producerScope.
        Log.e("BeaconScanner", "Ranging scan failed with error: $errorCode")
    }
}
