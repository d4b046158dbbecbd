package com.example.ibeaconsample.data.datasource

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log

import com.example.ibeaconsample.data.parser.IBeaconParser
import com.example.ibeaconsample.domain.model.BeaconInfo

import kotlinx.coroutines.channels.ProducerScope

// Scan callback
class DiscoveryScanCallback internal constructor(
    private val scannedBeaconsMap: MutableMap<String, BeaconInfo>,
    private val producerScope: ProducerScope<List<BeaconInfo>>
) : ScanCallback() {
    
    /**
     * Keeps one entry per identifier, and the latest result wins. Beacons that go out of range
     * stay in the sent list. trySend does not suspend, so a full or closed channel loses that
     * update.
     */
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val beacon = IBeaconParser.parseIBeacon(result)
        if (beacon != null) {
            // Use identifier as key
            val key = beacon.identifier
            
            // Update or add beacon (always use the latest one for the same key)
            scannedBeaconsMap[key] = beacon
            
            // Send updated list immediately
            producerScope.trySend(scannedBeaconsMap.values.toList())
        }
    }
    
    /**
     * Unparseable results are skipped, and a batch with nothing parsed sends nothing. Otherwise
     * one snapshot covers the whole batch.
     */
    override fun onBatchScanResults(results: List<ScanResult>) {
        val beacons = results.mapNotNull { result ->
            IBeaconParser.parseIBeacon(result)
        }
        
        if (beacons.isNotEmpty()) {
            // Update map with all beacons from batch
            beacons.forEach { beacon ->
                val key = beacon.identifier
                scannedBeaconsMap[key] = beacon
            }
            
            // Send updated list immediately
            producerScope.trySend(scannedBeaconsMap.values.toList())
        }
    }
    
    override fun onScanFailed(errorCode: Int) {
        Log.e("BeaconScanner", "Scan failed with error: $errorCode")
    }
}
