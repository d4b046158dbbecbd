/*
 * Gson-mapped request body that pairs a user nickname with a device UUID.
 */
package com.example.ibeaconsample.data.api.model

import com.google.gson.annotations.SerializedName

data class CreateUserRequest(
    @SerializedName("userNickName")
    val userNickName: String,
    @SerializedName("deviceUuid")
    val deviceUuid: String
)
