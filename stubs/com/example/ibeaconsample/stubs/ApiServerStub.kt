// Stand-in for the iBeacon backend server, which is not part of this repository (no URL or path is in
// the app's code). An in-process HTTP server on 127.0.0.1 (the JDK's HttpServer with Gson) that answers
// the paths the app's Retrofit services use: POST users, POST location-reports, GET beacons.
package com.example.ibeaconsample.stubs

import com.example.ibeaconsample.data.api.model.ApiResponse
import com.example.ibeaconsample.data.api.model.BeaconListItem
import com.example.ibeaconsample.data.api.model.CreateUserRequest
import com.example.ibeaconsample.data.api.model.LocationReportRequest
import com.example.ibeaconsample.data.api.model.NickNameResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ApiServerStub(beacons: List<BeaconListItem> = emptyList()) {

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Registered users: nickname -> device UUID. */
    val users = ConcurrentHashMap<String, String>()

    /** Location reports accepted, in arrival order. A report with empty beacon fields means "no beacon". */
    val reports = CopyOnWriteArrayList<LocationReportRequest>()

    /** The beacon list GET beacons answers. */
    @Volatile
    var beacons: List<BeaconListItem> = beacons

    /** When set, GET beacons answers this HTTP status with an error body instead of the list. */
    @Volatile
    var beaconListFailureStatus: Int? = null

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/users") { exchange -> handle(exchange, "POST") { createUser(it) } }
        server.createContext("/location-reports") { exchange -> handle(exchange, "POST") { report(it) } }
        server.createContext("/beacons") { exchange -> handle(exchange, "GET") { beaconList() } }
    }

    fun start(): ApiServerStub = apply { server.start() }

    fun stop() = server.stop(0)

    /** Loads the beacon list from a JSON file holding an array of {uuid, major, minor, alias}. */
    fun loadBeacons(file: File) {
        beacons = gson.fromJson(file.readText(), object : TypeToken<List<BeaconListItem>>() {}.type)
    }

    private fun createUser(body: String): Pair<Int, ApiResponse<*>> {
        val request = gson.fromJson(body, CreateUserRequest::class.java)
        val nickname = request?.userNickName?.trim().orEmpty()
        return when {
            nickname.isEmpty() -> 200 to answer(false, 400, "Nickname is required", null)
            users.putIfAbsent(nickname, request.deviceUuid) != null ->
                200 to answer(false, 409, "Nickname already taken: $nickname", null)
            else -> 200 to answer(true, 200, "User created", NickNameResponse(nickname))
        }
    }

    private fun report(body: String): Pair<Int, ApiResponse<*>> {
        val request = gson.fromJson(body, LocationReportRequest::class.java)
        if (request?.nickName == null || !users.containsKey(request.nickName)) {
            return 200 to answer(false, 404, "Unknown user: ${request?.nickName}", null)
        }
        reports.add(request)
        return 200 to answer(true, 200, "Report stored", null)
    }

    private fun beaconList(): Pair<Int, ApiResponse<*>> {
        beaconListFailureStatus?.let { return it to answer(false, it, "Beacon list unavailable", null) }
        return 200 to answer(true, 200, "OK", beacons)
    }

    private fun answer(success: Boolean, code: Int, message: String, data: Any?) =
        ApiResponse(success, code, message, data, Instant.now().toString())

    private fun handle(exchange: HttpExchange, method: String, route: (String) -> Pair<Int, ApiResponse<*>>) {
        exchange.use {
            val (status, response) = if (it.requestMethod != method) {
                405 to answer(false, 405, "Method not allowed", null)
            } else {
                try {
                    route(it.requestBody.readBytes().decodeToString())
                } catch (e: Exception) {
                    400 to answer(false, 400, "Bad request: ${e.message}", null)
                }
            }
            val bytes = gson.toJson(response).toByteArray()
            it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            it.sendResponseHeaders(status, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }
}
