/*
 * Gson-mapped report that names a user by nickname and a beacon by its string UUID, major and
 * minor.
 */
package com.example.ibeaconsample.data.api.model

import com.google.gson.annotations.SerializedName

/**
 * The property timestamp is serialized under the JSON key timeStamp.
 */
data class LocationReportRequest(
    @SerializedName("nickName")
    val nickName: String, // 사용자의 닉네임
    @SerializedName("beaconUuid")
    val beaconUuid: String,
    @SerializedName("beaconMajor")
    val beaconMajor: String,
    @SerializedName("beaconMinor")
    val beaconMinor: String,
    @SerializedName("timeStamp")
    val timestamp: String
)
