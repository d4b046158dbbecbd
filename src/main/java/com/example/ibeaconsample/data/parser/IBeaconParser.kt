/*
 * Turns a BLE scan result into a BeaconInfo, or returns null, when the manufacturer data stored
 * under APPLE_COMPANY_ID holds a beacon frame. parseIBeacon checks the frame's size, type and
 * length bytes. It then reads the UUID, major, minor and TX power at fixed offsets and derives a
 * distance from RSSI and TX power, then a proximity band from that distance. The object keeps no
 * state between calls.
 */
package com.example.ibeaconsample.data.parser

import android.bluetooth.le.ScanResult
import android.util.Log
import com.example.ibeaconsample.domain.model.BeaconInfo

object IBeaconParser {

    private const val TAG = "IBeaconParser"
    private const val APPLE_COMPANY_ID = 0x004C
    private const val IBEACON_TYPE = 0x02
    private const val IBEACON_DATA_LENGTH = 0x15

    fun parseIBeacon(scanResult: ScanResult): BeaconInfo? {
        val scanRecord = scanResult.scanRecord ?: return null
        val manufacturerData = scanRecord.getManufacturerSpecificData(APPLE_COMPANY_ID) ?: return null

        // Bytes 0 to 22 hold the type, length, UUID (2–17), major (18–19), minor (20–21) and TX
        // power (22), so shorter data returns null before any index is read.
        if (manufacturerData.size < 23) {
            return null
        }

        val type = manufacturerData[0].toInt() and 0xFF
        if (type != IBEACON_TYPE) {
            return null
        }

        val length = manufacturerData[1].toInt() and 0xFF
        if (length != IBEACON_DATA_LENGTH) {
            return null
        }

        return try {
            val uuid = parseUUID(manufacturerData, 2)
            val major = parseBigEndianUInt16(manufacturerData, 18)
            val minor = parseBigEndianUInt16(manufacturerData, 20)
            // Left as a signed byte, so 0xC5 becomes -59 for the distance ratio, unlike the masked
            // fields.
            val txPower = manufacturerData[22]
            val rssi = scanResult.rssi

            // Example: rssi -50 and txPower -59 give a ratio of about 0.847, and 0.847^10 ≈ 0.19,
            // which is IMMEDIATE.
            val distance = calculateDistance(rssi, txPower.toInt())
            val proximity = calculateProximity(distance)

            BeaconInfo(
                uuid = uuid,
                major = major,
                minor = minor,
                rssi = rssi,
                distance = distance,
                proximity = proximity,
                lastSeenTimestamp = System.currentTimeMillis()
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing iBeacon from ${scanResult.device.address}", e)
            null
        }
    }

    private fun parseUUID(data: ByteArray, offset: Int): String {
        return buildString(36) {
            for (i in 0 until 16) {
                // Use explicit masking to ensure unsigned byte conversion
                append(String.format("%02X", data[offset + i].toInt() and 0xFF))
                // Hyphens after bytes 3, 5, 7 and 9 give the 8-4-4-4-12 layout of 36 characters.
                if (i == 3 || i == 5 || i == 7 || i == 9) {
                    append('-')
                }
            }
        }
    }

    private fun parseBigEndianUInt16(data: ByteArray, offset: Int): Int {
        // Bytes 0x01 and 0x2C give (1 shl 8) or 44 = 300.
        return ((data[offset].toInt() and 0xFF) shl 8) or
                (data[offset + 1].toInt() and 0xFF)
    }

    private fun calculateDistance(rssi: Int, txPower: Int): Double {
        // An rssi of 0 counts as no reading and returns -1.0, which calculateProximity maps to
        // UNKNOWN.
        if (rssi == 0) return -1.0

        val ratio = rssi.toDouble() / txPower.toDouble()
        return if (ratio < 1.0) {
            Math.pow(ratio, 10.0)
        } else {
            // At ratio 1.0, when rssi equals txPower, this gives about 1.01, which is NEAR.
            0.89976 * Math.pow(ratio, 7.7095) + 0.111
        }
    }

    private fun calculateProximity(distance: Double): BeaconInfo.Proximity {
        return when {
            distance < 0 -> BeaconInfo.Proximity.UNKNOWN
            distance < 0.5 -> BeaconInfo.Proximity.IMMEDIATE
            distance < 3.0 -> BeaconInfo.Proximity.NEAR
            // NaN and positive infinity fail every comparison here and fall through to UNKNOWN.
            distance < Double.POSITIVE_INFINITY -> BeaconInfo.Proximity.FAR
            else -> BeaconInfo.Proximity.UNKNOWN
        }
    }
}
