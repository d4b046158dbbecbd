/*
 * Maps beacon events between the domain model and the stored row. The event type is stored as its
 * enum name, which is read back by lookup.
 */
package com.example.ibeaconsample.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.ibeaconsample.domain.model.BeaconEvent
import com.example.ibeaconsample.domain.model.EventType

/**
 * The id defaults to 0 so new rows can be built without one and get an id from Room.
 */
@Entity(tableName = "beacon_events")
data class BeaconEventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val type: String,
    val message: String,
    val beaconIdentifier: String?,
    val timestamp: Long
) {
    /**
     * EventType.valueOf throws IllegalArgumentException if the stored type is not an exact
     * constant name, such as after a constant is renamed.
     */
    fun toDomainModel(): BeaconEvent {
        return BeaconEvent(
            id = id,
            type = EventType.valueOf(type),
            message = message,
            beaconIdentifier = beaconIdentifier,
            timestamp = timestamp
        )
    }

    companion object {
        /**
         * The type is written as name, which is the form valueOf reads back.
         */
        fun fromDomainModel(event: BeaconEvent): BeaconEventEntity {
            return BeaconEventEntity(
                id = event.id,
                type = event.type.name,
                message = event.message,
                beaconIdentifier = event.beaconIdentifier,
                timestamp = event.timestamp
            )
        }
    }
}
