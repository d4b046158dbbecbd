/*
 * Checks that IBeaconParser.parseIBeacon turns advertisement bytes built by TestBeacons into a
 * beacon. For a valid advertisement it reads uuid, major, minor and rssi, and builds an identifier
 * equal to RegisteredBeacon's. It returns null when the company id, type, length or payload size
 * is wrong. A third test fixes the distance formula on both sides of the tx power and the
 * proximity band that each distance falls into.
 */
package com.example.ibeaconsample.rules

import com.example.ibeaconsample.TestBeacons
import com.example.ibeaconsample.data.parser.IBeaconParser
import com.example.ibeaconsample.domain.model.BeaconInfo.Proximity
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IBeaconParserTest {

    @Test
    fun validAdvertisementGivesBeaconWithRegisteredIdentifier() {
        // Values above 0x7FFF check that major/minor are read as unsigned big-endian.
        val beacon = IBeaconParser.parseIBeacon(TestBeacons.iBeacon(major = 0xFFFE, minor = 0x8001, rssi = -63))!!

        assertEquals(TestBeacons.UUID_1, beacon.uuid)
        assertEquals(65534, beacon.major)
        assertEquals(32769, beacon.minor)
        assertEquals(-63, beacon.rssi)
        // The parser's identifier must equal the one RegisteredBeacon builds from the same uuid,
        // major and minor. If either way of building the key changes on its own, this assertion
        // fails.
        assertEquals(RegisteredBeacon(TestBeacons.UUID_1, 65534, 32769).identifier, beacon.identifier)
    }

    @Test
    fun nonIBeaconAdvertisementsAreRejected() {
        // Each entry changes one field of an otherwise valid advertisement. The key is passed as
        // the assertion message, so a failure names the case that was wrongly accepted.
        val rejected = mapOf(
            "not Apple" to TestBeacons.advertisement(major = 1, minor = 1, companyId = 0x0059),
            "wrong type" to TestBeacons.advertisement(major = 1, minor = 1, type = 0x03),
            "wrong length" to TestBeacons.advertisement(major = 1, minor = 1, length = 0x16),
            "short data" to TestBeacons.advertisement(major = 1, minor = 1, payloadSize = 22)
        )
        rejected.forEach { (case, bytes) ->
            assertNull(case, IBeaconParser.parseIBeacon(TestBeacons.scanResult(bytes, -60)))
        }
    }

    @Test
    fun distanceAndProximityBands() {
        // txPower -59: distance = (rssi/tx)^10 below tx, 0.89976*(rssi/tx)^7.7095 + 0.111 above it.
        val atTxPower = IBeaconParser.parseIBeacon(TestBeacons.iBeacon(1, 1, rssi = -59))!!
        // At rssi equal to tx power the ratio is exactly 1 and the second formula applies: 0.89976
        // × 1 + 0.111 = 1.01076 m. That distance falls in NEAR.
        assertEquals(1.01076, atTxPower.distance, 1e-4)
        assertEquals(Proximity.NEAR, atTxPower.proximity)

        // The rssi values come in pairs around each band edge. The IMMEDIATE/NEAR edge lies
        // between 0.496 m and 0.593 m, and the NEAR/FAR edge between 2.80 m and 3.12 m. For
        // example, -55/-59 = 0.932, and 0.932^10 ≈ 0.496.
        val expected = mapOf(
            -55 to Proximity.IMMEDIATE, // 0.496 m
            -56 to Proximity.NEAR,      // 0.593 m
            -68 to Proximity.NEAR,      // 2.80 m
            -69 to Proximity.FAR,       // 3.12 m
            0 to Proximity.UNKNOWN      // no signal: distance -1
        )
        expected.forEach { (rssi, proximity) ->
            assertEquals("rssi $rssi", proximity, IBeaconParser.parseIBeacon(TestBeacons.iBeacon(1, 1, rssi))!!.proximity)
        }
        // Zero rssi gives exactly -1.0, so the tolerance is 0.0, and that value maps to UNKNOWN
        // above.
        assertEquals(-1.0, IBeaconParser.parseIBeacon(TestBeacons.iBeacon(1, 1, rssi = 0))!!.distance, 0.0)
    }
}
