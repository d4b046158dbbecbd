/*
 * Gson-mapped beacon entry that holds the UUID, major and minor as strings, plus a display alias.
 */
package com.example.ibeaconsample.data.api.model

import com.google.gson.annotations.SerializedName

data class BeaconListItem(
    @SerializedName("uuid")
    val uuid: String,

    @SerializedName("major")
    val major: String,

    @SerializedName("minor")
    val minor: String,

    @SerializedName("alias")
    val alias: String
)
