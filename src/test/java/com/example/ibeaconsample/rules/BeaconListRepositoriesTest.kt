/*
 * Checks the two beacon-list stores. One is the API repository that fetches the list from the stub
 * server and turns items into RegisteredBeacon. The other is the cache repository that keeps a
 * list in SharedPreferences. Fetching is tested for item validation, cancellation, an HTTP 500
 * status and a stopped server. The cache is tested for absence, a round trip through a rebuilt
 * AppModule, corrupted JSON and clearing.
 */
package com.example.ibeaconsample.rules

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.ibeaconsample.TestBeacons.UUID_1
import com.example.ibeaconsample.data.api.model.BeaconListItem
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.model.RegisteredBeacon.MonitoringState
import com.example.ibeaconsample.stubs.Phone
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeaconListRepositoriesTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val uuid2 = "11111111-2222-3333-4444-555555555555"

    @Test
    fun serverListSkipsBadItemsAndFailsOnErrors() {
        val server = Phone.start()
        try {
            // The middle two items have a non-numeric major and an empty minor and must be
            // dropped. 65535 and 0 are kept.
            server.beacons = listOf(
                BeaconListItem(UUID_1, "1", "2", "Entrance"),
                BeaconListItem(UUID_1, "x", "3", "bad major"),
                BeaconListItem(UUID_1, "1", "", "bad minor"),
                BeaconListItem(uuid2, "65535", "0", "Hall")
            )
            val repository = AppModule.provideBeaconApiRepository(context)

            val beacons = runBlocking { repository.fetchBeaconList() }.getOrThrow()
            assertEquals(listOf("$UUID_1-1-2" to "Entrance", "$uuid2-65535-0" to "Hall"),
                beacons.map { it.identifier to it.alias })

            var cancelled: Result<List<RegisteredBeacon>>? = null
            // The coroutine cancels itself first, so the fetch ends with cancellation instead of
            // returning a Result. cancelled stays null and runBlocking returns normally.
            runBlocking { launch { cancel(); cancelled = repository.fetchBeaconList() } }
            assertNull("a cancelled fetch ends its caller, with no result", cancelled)

            server.beaconListFailureStatus = 500
            assertTrue("server error", runBlocking { repository.fetchBeaconList() }.isFailure)

            // Stopping the server here makes the next fetch fail to connect. finally stops it
            // again on every path.
            server.stop()
            assertTrue("server unreachable", runBlocking { repository.fetchBeaconList() }.isFailure)
        } finally {
            server.stop()
        }
    }

    @Test
    fun cacheRoundTripAbsenceAndCorruption() {
        AppModule.clear()
        val prefs = context.getSharedPreferences("beacon_cache_prefs", Context.MODE_PRIVATE)
        // Clearing the module and the preferences makes the cache start empty regardless of
        // earlier tests.
        prefs.edit().clear().commit()
        val cache = AppModule.provideBeaconCacheRepository(context)
        assertNull(cache.loadCachedBeacons())
        assertFalse(cache.hasCachedBeacons)
        assertNull(cache.getLastUpdatedDate())

        val beacons = listOf(
            RegisteredBeacon(UUID_1, 1, 2, alias = "Entrance", monitoringState = MonitoringState.INSIDE),
            RegisteredBeacon(uuid2, 65535, 0)
        )
        cache.cacheBeacons(beacons)
        // Rebuilding the module forces the reopened repository to read from preferences rather
        // than from an in-memory list.
        AppModule.clear()
        val reopened = AppModule.provideBeaconCacheRepository(context)
        val loaded = reopened.loadCachedBeacons()!!
        assertEquals(beacons.map { listOf(it.uuid, it.major, it.minor, it.alias) },
            loaded.map { listOf(it.uuid, it.major, it.minor, it.alias) })
        // The cache keeps only uuid, major, minor and alias, so the INSIDE state comes back as
        // UNKNOWN.
        assertEquals("only the server's fields are kept", MonitoringState.UNKNOWN, loaded[0].monitoringState)
        assertTrue(reopened.hasCachedBeacons)
        assertNotNull(reopened.getLastUpdatedDate())

        // Malformed JSON makes loading return null rather than throw.
        prefs.edit().putString("cached_beacons", "{not json").commit()
        assertNull("corrupt cache", reopened.loadCachedBeacons())

        reopened.clearCache()
        assertFalse(reopened.hasCachedBeacons)
        assertNull(reopened.getLastUpdatedDate())
    }
}
