/*
 * Holds one logged network event. displayBody gives the request body, else the response body, else
 * the error message, whichever is first non-null.
 */
package com.example.ibeaconsample.domain.model

// ネットワークイベントログ
data class NetworkEvent(
    val id: Long = 0,
    val type: NetworkEventType,
    val endpoint: String,
    val method: String = "",
    val statusCode: Int? = null,
    val requestBody: String? = null,
    val responseBody: String? = null,
    val errorMessage: String? = null,
    val timestamp: Long = System.currentTimeMillis()
) {
    val displayBody: String? get() = requestBody ?: responseBody ?: errorMessage
}
