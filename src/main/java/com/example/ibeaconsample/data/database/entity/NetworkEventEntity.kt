/*
 * Stores a network request record as a row and rebuilds it. The entity and domain model carry the
 * same fields, with the type kept as an enum name.
 */
package com.example.ibeaconsample.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.ibeaconsample.domain.model.NetworkEvent
import com.example.ibeaconsample.domain.model.NetworkEventType

/**
 * Status code, request body, response body and error message may be null. An example is a failed
 * call that has an error message but no status code.
 */
@Entity(tableName = "network_events")
data class NetworkEventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val type: String,
    val endpoint: String,
    val method: String,
    val statusCode: Int?,
    val requestBody: String?,
    val responseBody: String?,
    val errorMessage: String?,
    val timestamp: Long
) {
    /**
     * NetworkEventType.valueOf throws IllegalArgumentException on any stored type string that
     * matches no constant, so one bad row fails the whole mapping.
     */
    fun toDomainModel(): NetworkEvent {
        return NetworkEvent(
            id = id,
            type = NetworkEventType.valueOf(type),
            endpoint = endpoint,
            method = method,
            statusCode = statusCode,
            requestBody = requestBody,
            responseBody = responseBody,
            errorMessage = errorMessage,
            timestamp = timestamp
        )
    }

    companion object {
        /**
         * The id is copied unchanged, so a domain event with id 0 inserts and one with an existing
         * id replaces that row.
         */
        fun fromDomainModel(event: NetworkEvent): NetworkEventEntity {
            return NetworkEventEntity(
                id = event.id,
                type = event.type.name,
                endpoint = event.endpoint,
                method = event.method,
                statusCode = event.statusCode,
                requestBody = event.requestBody,
                responseBody = event.responseBody,
                errorMessage = event.errorMessage,
                timestamp = event.timestamp
            )
        }
    }
}
