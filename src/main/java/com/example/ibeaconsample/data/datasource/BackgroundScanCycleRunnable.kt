/*
 * Runs one duty cycle of background BLE scanning on the scanner's handler. It starts a scan, posts
 * a delayed stop after BACKGROUND_SCAN_PERIOD, and re-posts itself 6100 ms after starting. The
 * shared isScanningActive flag blocks overlapping starts and gates the stop.
 */
package com.example.ibeaconsample.data.datasource

import android.bluetooth.le.ScanFilter
import android.util.Log

import java.util.concurrent.atomic.AtomicReference

// Scan cycle runnable
class BackgroundScanCycleRunnable internal constructor(
    private val scanner: BeaconScanner,
    private val isScanningActive: AtomicReference<Boolean?>,
    private val scanFilters: List<ScanFilter>,
    private val scanCallback: RangingScanCallback
) : Runnable {
    override fun run() {
        // An early return also skips the re-post at the end, so no further cycle is scheduled from
        // this run.
        if (!scanner._isRanging || isScanningActive.get() == true) return
        
        try {
            scanner.bluetoothLeScanner?.startScan(
                scanFilters,
                scanner.getScanSettings(),
                scanCallback
            )
            isScanningActive.set(true)
            Log.d("BeaconScanner", "Scan cycle: Started (background)")
        } catch (e: Exception) {
            // A failed start leaves the flag false, so the delayed stop is skipped, but the next
            // cycle is still scheduled.
            Log.e("BeaconScanner", "Failed to start scan: ${e.message}")
        }
        
        // Stop scan after 1.1 seconds
        scanner.handler.postDelayed({
            // Checked again because ranging may have ended during the delay.
            if (scanner._isRanging && isScanningActive.get() == true) {
                try {
                    scanner.bluetoothLeScanner?.stopScan(scanCallback)
                    Log.d("BeaconScanner", "Scan cycle: Stopped")
                } catch (e: Exception) {
                    Log.e("BeaconScanner", "Failed to stop scan: ${e.message}")
                } finally {
                    // Cleared in finally so that a throwing stopScan still lets the next cycle
                    // start.
                    isScanningActive.set(false)
                }
            }
        }, BeaconScanner.BACKGROUND_SCAN_PERIOD)
        
        // Schedule next cycle 6.1 seconds after this one started
        scanner.handler.postDelayed(this, 6100L)
    }
}
