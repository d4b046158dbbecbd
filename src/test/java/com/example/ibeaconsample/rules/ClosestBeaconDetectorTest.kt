/*
 * Exercises ClosestBeaconDetector's switching rules directly: the first closest beacon, a 300 ms
 * throttle that remembers the strongest pending candidate, a switch that needs five samples and a
 * 10 dB stronger average, a 2 s grace while the current beacon is quiet, a 60 s no-beacon timeout,
 * a 10 s periodic report, and persistence. processRangingResult feeds samples, and checkAndNotify
 * returns whether the closest beacon changed. setUp clears AppModule and the detector's
 * preferences, so each test builds a detector with no restored beacon.
 */
package com.example.ibeaconsample.rules

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.ibeaconsample.TestBeacons
import com.example.ibeaconsample.data.datasource.algorithm.ClosestBeaconDetector
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.BeaconInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The detector reads System.currentTimeMillis (real time, not Robolectric's clock): the 2 s wait is driven
 * through the beacons' lastSeenTimestamp, the 300 ms throttle and the 10 s period by real waits.
 */
@RunWith(RobolectricTestRunner::class)
class ClosestBeaconDetectorTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("closest_beacon_detector_prefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        AppModule.clear()
        prefs.edit().clear().commit()
    }

    private fun detector(): ClosestBeaconDetector = AppModule.provideClosestBeaconDetector(context)

    /**
     * Builds major 1 under TestBeacons.UUID_1 at distance 1.0, last seen now unless a test
     * backdates it.
     */
    private fun beacon(minor: Int, rssi: Int, seen: Long = System.currentTimeMillis()) =
        BeaconInfo(TestBeacons.UUID_1, 1, minor, rssi, 1.0, lastSeenTimestamp = seen)

    /**
     * Maps identifier to beacon, the seen-beacons argument checkAndNotify expects.
     */
    private fun seen(vararg beacons: BeaconInfo) = beacons.associateBy { it.identifier }

    /**
     * 350 ms clears the 300 ms throttle with a 50 ms margin.
     */
    private fun afterThrottle() = Thread.sleep(350)

    @Test
    fun throttleKeepsStrongestCandidateForTheNextCheck() {
        val d = detector()
        // Backdated 5 s, past the 2 s grace, so a later switch away from a needs no samples.
        val a = beacon(1, -70, seen = System.currentTimeMillis() - 5_000)
        assertTrue("first closest beacon", d.checkAndNotify(a, seen(a)))

        val b = beacon(2, -50)
        val weaker = beacon(3, -60)
        // b at -50 is held as the pending candidate. The weaker -60 call does not replace it.
        assertFalse("within 300 ms", d.checkAndNotify(b, seen(b)))
        assertFalse("within 300 ms, weaker than pending", d.checkAndNotify(weaker, seen(weaker)))

        afterThrottle()
        // The switch goes to the pending, stronger b, not to the beacon passed in.
        assertTrue(d.checkAndNotify(weaker, seen(weaker)))
        assertEquals("the pending, stronger candidate wins", b.identifier, d.getCurrentClosestBeacon()!!.identifier)

        afterThrottle()
        // The beacon stays the same, so no change is signalled, but its RSSI is updated to -45.
        assertFalse("same beacon: no notification", d.checkAndNotify(beacon(2, -45), seen(b)))
        assertEquals("but its data is refreshed", -45, d.getCurrentClosestBeacon()!!.rssi)
    }

    @Test
    fun switchNeedsFiveSamplesAndTenDbStrongerAverage() {
        val d = detector()
        val a = beacon(1, -70)
        assertTrue(d.checkAndNotify(a, seen(a)))
        val b = beacon(2, -60)
        val c = beacon(3, -61)
        val all = seen(a, b, c)

        // Four rounds: averages a -70, b -60, c -61.
        repeat(4) { d.processRangingResult(listOf(a, b, c)) }
        afterThrottle()
        // b is 10 dB stronger but has only 4 samples.
        assertFalse("4 samples < 5, though 10 dB stronger", d.checkAndNotify(b, all))

        d.processRangingResult(listOf(a, c))
        afterThrottle()
        // c now has 5 samples, but -61 against -70 is only 9 dB.
        assertFalse("5 samples, but only 9 dB stronger", d.checkAndNotify(c, all))

        d.processRangingResult(listOf(a, b))
        afterThrottle()
        // b's fifth sample gives 5 samples at -60 against -70, exactly 10 dB, enough to switch.
        assertTrue("5 samples, 10 dB stronger", d.checkAndNotify(b, all))
        assertEquals(b.identifier, d.getCurrentClosestBeacon()!!.identifier)
    }

    @Test
    fun lostPreviousBeaconWaitsTwoSecondsAndSixtySecondsWithoutBeaconClears() {
        val d = detector()
        // a was last seen 1 s ago. After the 350 ms throttle wait it is about 1.35 s old, inside
        // the 2 s grace.
        val a = beacon(1, -60, seen = System.currentTimeMillis() - 1_000)
        assertTrue(d.checkAndNotify(a, seen(a)))
        val weakerNewcomer = beacon(2, -80)

        afterThrottle()
        assertFalse("previous beacon seen < 2 s ago", d.checkAndNotify(weakerNewcomer, seen(weakerNewcomer)))
        // Another 800 ms puts a at about 2.15 s, so the weaker newcomer wins without samples.
        Thread.sleep(800)
        assertTrue("previous beacon gone > 2 s: switch without samples", d.checkAndNotify(weakerNewcomer, seen(weakerNewcomer)))

        d.setLastDetectedTime(System.currentTimeMillis() - 59_000)
        assertFalse(d.checkTimeoutAndClear())
        // 59 000 ms leaves the timeout unfired; 60 000 ms fires it and clears the current beacon.
        d.setLastDetectedTime(System.currentTimeMillis() - 60_000)
        assertTrue(d.checkTimeoutAndClear())
        assertNull(d.getCurrentClosestBeacon())
    }

    @Test
    fun periodicReportEveryTenSecondsFromTrimmedMeanOfRegisteredBeacons() {
        val d = detector()
        val a = beacon(1, -60)
        val b = beacon(2, -70)
        val registered = listOf(a, b)
        assertNull("no samples yet", d.checkPeriodicReport(registered))

        // B's samples are -70, -70, -70, -10. Untrimmed they average -55, ahead of A's -60; with
        // the spike trimmed B sits near -70.
        repeat(4) { d.processRangingResult(listOf(a)) }
        repeat(3) { d.processRangingResult(listOf(b)) }
        d.processRangingResult(listOf(beacon(2, -10))) // spike: B's untrimmed mean (-55) would beat A (-60)
        // Beacon 3 is missing from the registered list, so its -30 is ignored.
        repeat(3) { d.processRangingResult(listOf(beacon(3, -30))) } // strongest, but not registered

        assertEquals(a.identifier, d.checkPeriodicReport(registered)!!.identifier)
        // A periodic report also makes its winner the current closest beacon.
        assertEquals(a.identifier, d.getCurrentClosestBeacon()!!.identifier)
        // 9.3 s after the first report, so nothing. After another 0.8 s, 10.1 s have passed and A
        // is reported again.
        Thread.sleep(9_300)
        assertNull("< 10 s since the last report", d.checkPeriodicReport(registered))
        Thread.sleep(800)
        assertEquals(a.identifier, d.checkPeriodicReport(registered)!!.identifier)
    }

    @Test
    fun lastClosestBeaconPersistsInSharedPreferences() {
        // A fixed timestamp, so the restore can be checked field for field.
        val a = beacon(7, -64, seen = 1_234_567L)
        detector().apply {
            checkAndNotify(a, seen(a))
            saveCurrentBeacon()
        }
        AppModule.clear()
        // The new detector restores the saved beacon when it is built.
        val restoredDetector = detector()
        val restored = restoredDetector.getCurrentClosestBeacon()!!
        assertEquals(listOf(a.uuid, 1, 7, -64, 1_234_567L),
            listOf(restored.uuid, restored.major, restored.minor, restored.rssi, restored.lastSeenTimestamp))

        restoredDetector.clearCurrentBeacon()
        // Saving after clearing removes the stored entry.
        restoredDetector.saveCurrentBeacon()
        AppModule.clear()
        assertNull("cleared beacon is removed", detector().getCurrentClosestBeacon())

        // "one" in the major field makes the entry unparseable. Loading ignores it and deletes the
        // key.
        prefs.edit().putString("last_closest_beacon", "${a.uuid}|one|7|-64|0").commit()
        AppModule.clear()
        assertNull("corrupt entry is ignored", detector().getCurrentClosestBeacon())
        assertFalse("and removed", prefs.contains("last_closest_beacon"))
    }
}
