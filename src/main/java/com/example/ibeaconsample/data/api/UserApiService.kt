/*
 * Declares the Retrofit POSTs for creating a user and for sending a location report. Both send a
 * JSON body and return the decoded ApiResponse body itself instead of a Response wrapper.
 */
package com.example.ibeaconsample.data.api

import com.example.ibeaconsample.data.api.model.ApiResponse
import com.example.ibeaconsample.data.api.model.CreateUserRequest
import com.example.ibeaconsample.data.api.model.LocationReportRequest
import com.example.ibeaconsample.data.api.model.NickNameResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface UserApiService {

    @POST("users")
    suspend fun createUser(@Body request: CreateUserRequest): ApiResponse<NickNameResponse>

    @POST("location-reports")
    suspend fun sendLocationReport(@Body request: LocationReportRequest): ApiResponse<Any?>
}
