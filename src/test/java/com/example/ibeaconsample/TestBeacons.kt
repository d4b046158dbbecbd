/*
 * Builds raw iBeacon advertisement bytes and wraps them in ScanResult objects for tests. The extra
 * parameters of advertisement allow malformed variants.
 */
package com.example.ibeaconsample

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import java.nio.ByteBuffer
import java.util.UUID

/** iBeacon advertisements as the radio would deliver them. */
object TestBeacons {

    const val UUID_1 = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"

    /** Advertisement bytes: flags, then Apple (0x004C) manufacturer data [type, length, uuid, major, minor, tx]. */
    fun advertisement(
        uuid: String = UUID_1, major: Int, minor: Int, txPower: Int = -59,
        companyId: Int = 0x004C, type: Int = 0x02, length: Int = 0x15, payloadSize: Int = 23
    ): ByteArray {
        val id = UUID.fromString(uuid)
        // The buffer is 23 bytes (1 + 1 + 16 + 2 + 2 + 1) written big-endian. copyOf then
        // truncates it or zero-pads it to payloadSize.
        val payload = ByteBuffer.allocate(23)
            .put(type.toByte()).put(length.toByte())
            .putLong(id.mostSignificantBits).putLong(id.leastSignificantBits)
            .putShort(major.toShort()).putShort(minor.toShort()).put(txPower.toByte())
            .array().copyOf(payloadSize)
        // The company id is written little-endian, so 0x004C becomes 0x4C, 0x00.
        val manufacturer = byteArrayOf((companyId and 0xFF).toByte(), (companyId shr 8).toByte()) + payload
        // The manufacturer structure's length byte counts the 0xFF type byte plus the data: 2 + 23
        // + 1 = 26 by default.
        return byteArrayOf(0x02, 0x01, 0x06, (manufacturer.size + 1).toByte(), 0xFF.toByte()) + manufacturer
    }

    fun scanResult(bytes: ByteArray, rssi: Int, address: String = "00:11:22:33:44:55"): ScanResult =
        ScanResult(
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
            ScanRecord.parseFromBytes(bytes),
            rssi,
            System.nanoTime()
        )

    /**
     * The address uses only the low byte of major and minor; for example, major 1 and minor 2 give
     * 00:11:22:33:01:02.
     */
    fun iBeacon(major: Int, minor: Int, rssi: Int, uuid: String = UUID_1): ScanResult =
        scanResult(advertisement(uuid, major, minor), rssi, "00:11:22:33:%02X:%02X".format(major and 0xFF, minor and 0xFF))
}
