/*
 * Logs 105 beacon events and 105 network events with rising timestamps and expects each log to
 * keep only the newest 100, newest first.
 */
package com.example.ibeaconsample.rules

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.BeaconEvent
import com.example.ibeaconsample.domain.model.EventType
import com.example.ibeaconsample.domain.model.NetworkEvent
import com.example.ibeaconsample.domain.model.NetworkEventType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventLogLimitTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun bothLogsKeepTheNewestHundred() = runBlocking {
        // Room tables persist between tests in the sandbox, so both logs are emptied first.
        AppModule.clear()
        val observeEvents = AppModule.provideObserveEventsUseCase(context)
        val observeNetworkEvents = AppModule.provideObserveNetworkEventsUseCase(context)
        observeEvents.clearAllEvents()
        observeNetworkEvents.clearAllEvents()
        val logEvent = AppModule.provideLogEventUseCase(context)
        val logNetworkEvent = AppModule.provideLogNetworkEventUseCase(context)

        // Timestamps 1001 to 1105 rise with i, so age order is unambiguous.
        for (i in 1..105) {
            logEvent.logEvent(BeaconEvent(type = EventType.SCAN_STARTED, message = "e$i", timestamp = 1_000L + i))
            logNetworkEvent.logEvent(NetworkEvent(type = NetworkEventType.REQUEST, endpoint = "n$i", timestamp = 1_000L + i))
        }

        // e105 down to e6 is 100 entries: the five oldest, e1 to e5, were dropped.
        assertEquals((105 downTo 6).map { "e$it" }, observeEvents.observeEvents().first().map { it.message })
        assertEquals((105 downTo 6).map { "n$it" }, observeNetworkEvents.observeEvents().first().map { it.endpoint })
    }
}
