/*
 * Kinds of network log entries; the tests record failed calls as ERROR.
 */
package com.example.ibeaconsample.domain.model

// ネットワークイベント種別
enum class NetworkEventType {
    REQUEST, RESPONSE, ERROR
}
