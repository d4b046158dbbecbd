/*
 * Covers ExitDetector and RangedBeaconManager using two registered beacons that start INSIDE with
 * ranging info. processExitDetection takes the current list and the identifiers detected this
 * round, and returns an updated list that the caller feeds into the next round. onBeaconDetected
 * resets a beacon's miss count between rounds. RangedBeaconManager holds the list: initialize
 * resets each beacon's state, updates replace by identifier or append, and updates by an unknown
 * identifier do nothing.
 */
package com.example.ibeaconsample.rules

import com.example.ibeaconsample.TestBeacons
import com.example.ibeaconsample.data.datasource.ranging.ExitDetector
import com.example.ibeaconsample.data.datasource.ranging.RangedBeaconManager
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.model.RegisteredBeacon.MonitoringState.INSIDE
import com.example.ibeaconsample.domain.model.RegisteredBeacon.MonitoringState.OUTSIDE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RangingStateTest {

    /**
     * a and b share uuid and major and differ in minor, so they have distinct identifiers.
     */
    private val info = BeaconInfo(TestBeacons.UUID_1, 1, 1, -60, 1.0)
    private val a = RegisteredBeacon(TestBeacons.UUID_1, 1, 1, alias = "A", monitoringState = INSIDE, lastRangingInfo = info)
    private val b = RegisteredBeacon(TestBeacons.UUID_1, 1, 2, alias = "B", monitoringState = INSIDE, lastRangingInfo = info)

    @Test
    fun exitAfterSixConsecutiveMisses() {
        // The detector is initialized with both beacons before any round is counted.
        val exit = ExitDetector().apply { initialize(listOf(a, b)) }
        var beacons = listOf(a, b)
        // Five rounds in which only a is detected, so b gathers one miss per round. Each result is
        // passed into the next call.
        repeat(5) { beacons = exit.processExitDetection(beacons, setOf(a.identifier)) }

        // A detected beacon comes back equal to the one passed in.
        assertEquals(a, beacons[0]) // detected: untouched
        assertEquals(INSIDE, beacons[1].monitoringState) // 5 misses: still inside,
        assertNull(beacons[1].lastRangingInfo) // but its stale ranging data is dropped

        // The sixth consecutive miss turns b OUTSIDE.
        beacons = exit.processExitDetection(beacons, setOf(a.identifier))
        assertEquals(OUTSIDE, beacons[1].monitoringState)

        // A detection resets the count: five more misses do not exit again.
        exit.onBeaconDetected(b.identifier)
        // Five rounds with nothing detected, starting from the original INSIDE b. Had the count
        // not been reset, these misses would add to the earlier six and b would turn OUTSIDE.
        val again = (1..5).fold(listOf(b)) { list, _ -> exit.processExitDetection(list, emptySet()) }
        assertEquals(INSIDE, again.single().monitoringState)
    }

    @Test
    fun rangedBeaconListUpdates() {
        val manager = RangedBeaconManager()
        manager.initialize(listOf(a, b))
        // initialize resets each beacon to OUTSIDE with no ranging info, even though a and b were
        // passed in INSIDE.
        manager.getCurrentBeacons().forEach {
            assertEquals(OUTSIDE, it.monitoringState)
            assertNull(it.lastRangingInfo)
        }

        val c = RegisteredBeacon(TestBeacons.UUID_1, 1, 3)
        // Updating with an existing identifier replaces that entry in place, so order is kept when
        // c is appended after it.
        manager.updateBeacon(a) // replaces
        manager.updateBeacons(listOf(b, c)) // replaces b, appends c
        assertEquals(listOf(a, b, c), manager.getCurrentBeacons())

        // The transform runs only for a known identifier. The error lambda shows it is never
        // called for an unknown one.
        manager.updateBeaconState(c.identifier) { it.copy(alias = "C") }
        manager.updateBeaconState("unknown") { error("not called for an unknown beacon") }
        assertEquals("C", manager.getCurrentBeacons()[2].alias)

        // clearAllRangingInfo clears the ranging info of every entry but removes none.
        // removeBeacon drops only the matching entry and keeps the order of the rest.
        manager.clearAllRangingInfo()
        assertEquals(listOf(null, null, null), manager.getCurrentBeacons().map { it.lastRangingInfo })
        manager.removeBeacon(b.identifier)
        assertEquals(listOf(a.identifier, c.identifier), manager.getCurrentBeacons().map { it.identifier })
    }
}
