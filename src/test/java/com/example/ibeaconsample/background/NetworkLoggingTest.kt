/*
 * Checks that each HTTP call made through the app's use cases is logged as network events. A
 * successful call gives a REQUEST and RESPONSE pair, and a failed call gives an ERROR. Each event
 * records the method, bodies, status code or error message.
 */
package com.example.ibeaconsample.background

import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.model.NetworkEventType.ERROR
import com.example.ibeaconsample.domain.model.NetworkEventType.REQUEST
import com.example.ibeaconsample.domain.model.NetworkEventType.RESPONSE
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.ibeaconsample.data", "com.example.ibeaconsample.domain", "com.example.ibeaconsample.presentation"])
class NetworkLoggingTest {

    private val rig = Rig()

    /** This test's calls (a late call of an earlier test would name another server). */
    private fun events() = rig.networkEvents().filter { it.endpoint.startsWith(rig.server.baseUrl) }

    @After
    fun tearDown() {
        // Any exception from closing is swallowed, so teardown cannot fail a test.
        runCatching { rig.close() }
    }

    @Test
    fun everyRequestAndResponseBecomesANetworkEvent() {
        rig.registerUser()
        runBlocking { AppModule.provideSendLocationReportUseCase(rig.app).sendNoBeaconReport() }
        // Registration and the no-beacon report make two calls, users and location-reports, and
        // each call logs a request and a response. waitFor polls until all four events exist.
        rig.waitFor { events().size == 4 }

        val events = events()
        val users = rig.server.baseUrl + "users"
        val reports = rig.server.baseUrl + "location-reports"
        assertEquals(
            setOf(REQUEST to users, RESPONSE to users, REQUEST to reports, RESPONSE to reports),
            events.map { it.type to it.endpoint }.toSet()
        )
        val request = events.single { it.type == REQUEST && it.endpoint == users }
        assertEquals("POST", request.method)
        assertTrue(request.requestBody!!.contains("\"userNickName\":\"tester_a\""))
        val response = events.single { it.type == RESPONSE && it.endpoint == users }
        assertEquals(200, response.statusCode)
        assertTrue(response.responseBody!!.contains("\"nickName\":\"tester_a\""))
    }

    @Test
    fun failedCallsBecomeErrorEvents() {
        // The server answers the beacon list with 503. The failing call logs its request plus one
        // ERROR carrying the status and the server's response body.
        rig.server.beaconListFailureStatus = 503
        val result = runBlocking { AppModule.provideLoadProductionBeaconsUseCase(rig.app).loadFromApi() }
        assertTrue(result.isFailure)
        rig.waitFor { events().size == 2 }
        val httpError = events().single { it.type == ERROR }
        assertEquals(rig.server.baseUrl + "beacons", httpError.endpoint)
        assertEquals(503, httpError.statusCode)
        assertTrue(httpError.responseBody!!.contains("Beacon list unavailable"))

        // With the server stopped there is no HTTP response, so the registration's ERROR has no
        // status code but does carry an error message.
        rig.server.stop()
        assertTrue(runBlocking { AppModule.provideRegisterUserUseCase(rig.app)("tester") }.isFailure)
        rig.waitFor { events().count { it.type == ERROR } == 2 }
        val networkError = events().single { it.type == ERROR && it.endpoint.endsWith("users") }
        assertEquals(null, networkError.statusCode)
        assertNotNull(networkError.errorMessage)
    }
}
