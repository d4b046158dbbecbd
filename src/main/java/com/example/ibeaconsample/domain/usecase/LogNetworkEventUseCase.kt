package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.NetworkEvent
import com.example.ibeaconsample.domain.model.NetworkEventType
import com.example.ibeaconsample.domain.repository.NetworkEventRepository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Use case for logging network events (API requests and responses).
 *
 * Encapsulates the logic for recording network events and cleaning up old logs.
 */
class LogNetworkEventUseCase(
    private val networkEventRepository: NetworkEventRepository
) {
    companion object {
        private const val MAX_EVENTS = 100
    }

    private val mutex = Mutex()

    /**
     * Logs a network event.
     *
     * @param event The network event to log
     */
    suspend fun logEvent(event: NetworkEvent) {
        mutex.withLock {
            networkEventRepository.addEvent(event)
            networkEventRepository.deleteOldEvents(MAX_EVENTS)
        }
    }

    /**
     * Logs a request event.
     *
     * @param endpoint The endpoint URL
     * @param method The HTTP method
     * @param body The request body
     */
    suspend fun logRequest(
        endpoint: String,
        method: String,
        body: String?
    ) {
        val event = NetworkEvent(
            type = NetworkEventType.REQUEST,
            endpoint = endpoint,
            method = method,
            requestBody = body
        )
        logEvent(event)

        println("📤 [REQUEST] $method $endpoint")
        if (body != null) {
            println("   Body: $body")
        }
    }

    /**
     * Logs a response event.
     *
     * @param endpoint The endpoint URL
     * @param statusCode The HTTP status code
     * @param body The response body
     */
    suspend fun logResponse(
        endpoint: String,
        statusCode: Int,
        body: String?
    ) {
        val event = NetworkEvent(
            type = NetworkEventType.RESPONSE,
            endpoint = endpoint,
            statusCode = statusCode,
            responseBody = body
        )
        logEvent(event)

        println("📥 [RESPONSE] $endpoint ($statusCode)")
        if (body != null) {
            println("   Body: $body")
        }
    }

    /**
     * Logs an error event.
     *
     * @param endpoint The endpoint URL
     * @param statusCode The HTTP status code (null for network errors)
     * @param message The error message
     * @param responseBody The error response body
     */
    suspend fun logError(
        endpoint: String,
        statusCode: Int?,
        message: String?,
        responseBody: String? = null
    ) {
        val event = NetworkEvent(
            type = NetworkEventType.ERROR,
            endpoint = endpoint,
            statusCode = statusCode,
            responseBody = responseBody,
            errorMessage = message
        )
        logEvent(event)

        if (statusCode != null) {
            println("❌ [ERROR] $endpoint ($statusCode)")
        } else {
            println("🚨 [NETWORK ERROR] $endpoint")
        }
        println("   Error: $message")
    }
}
