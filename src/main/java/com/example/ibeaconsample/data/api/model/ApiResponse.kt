/*
 * Gson-mapped envelope that wraps a payload of type T with a success flag, a numeric code, a
 * message and a string timestamp.
 */
package com.example.ibeaconsample.data.api.model

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String,
    @SerializedName("data")
    val data: T,
    @SerializedName("timestamp")
    val timestamp: String
)
