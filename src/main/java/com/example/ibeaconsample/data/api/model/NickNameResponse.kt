/*
 * Gson-mapped payload that carries a single nickName string.
 */
package com.example.ibeaconsample.data.api.model

import com.google.gson.annotations.SerializedName

data class NickNameResponse(
    @SerializedName("nickName")
    val nickName: String
)
