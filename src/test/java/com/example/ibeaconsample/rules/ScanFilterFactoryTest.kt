/*
 * Checks what ScanFilterFactory.createScanFilters returns. Registered beacons give one filter per
 * distinct UUID, in input order. Each filter matches any major and minor of its own UUID and no
 * other UUID. A null or empty list gives a single filter that matches any iBeacon advertisement
 * with Apple's company id and type, whatever its UUID.
 */
package com.example.ibeaconsample.rules

import com.example.ibeaconsample.TestBeacons
import com.example.ibeaconsample.data.datasource.filter.ScanFilterFactory
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanFilterFactoryTest {

    private val uuid2 = "11111111-2222-3333-4444-555555555555"
    /**
     * This differs from UUID_1 only at the end, so a filter that compared only part of the UUID
     * would let it through.
     */
    private val otherUuid = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E1" // UUID_1 but for the last byte

    @Test
    fun oneFilterPerRegisteredUuidMatchingOnlyThatUuid() {
        val filters = ScanFilterFactory().createScanFilters(
            listOf(
                RegisteredBeacon(TestBeacons.UUID_1, 1, 1),
                RegisteredBeacon(TestBeacons.UUID_1, 1, 2),
                RegisteredBeacon(uuid2, 7, 7)
            )
        )

        // Two beacons share UUID_1, so three beacons give two filters.
        assertEquals(2, filters.size)
        val (first, second) = filters
        // Major and minor 9:9 are not registered, yet the filter matches: filters do not look at
        // major or minor.
        assertTrue(first.matches(TestBeacons.iBeacon(9, 9, -60)))
        assertFalse(first.matches(TestBeacons.iBeacon(9, 9, -60, uuid = uuid2)))
        assertTrue(second.matches(TestBeacons.iBeacon(3, 4, -60, uuid = uuid2)))
        assertFalse(second.matches(TestBeacons.iBeacon(3, 4, -60)))
        assertFalse(filters.any { it.matches(TestBeacons.iBeacon(1, 1, -60, uuid = otherUuid)) })
    }

    @Test
    fun withoutBeaconsOneGenericAppleIBeaconFilter() {
        // Null and an empty list are handled the same way.
        for (beacons in listOf(null, emptyList<RegisteredBeacon>())) {
            val filters = ScanFilterFactory().createScanFilters(beacons)
            assertEquals(1, filters.size)
            val filter = filters.single()
            // With no beacons, any UUID passes. A different company id or advertisement type still
            // fails below.
            assertTrue(filter.matches(TestBeacons.iBeacon(1, 1, -60, uuid = otherUuid)))
            assertFalse(filter.matches(TestBeacons.scanResult(TestBeacons.advertisement(major = 1, minor = 1, companyId = 0x0059), -60)))
            assertFalse(filter.matches(TestBeacons.scanResult(TestBeacons.advertisement(major = 1, minor = 1, type = 0x03), -60)))
        }
    }
}
