/*
 * Declares the Retrofit GET for the beacon list and returns the raw Response, so callers can see
 * status codes.
 */
package com.example.ibeaconsample.data.api

import com.example.ibeaconsample.data.api.model.ApiResponse
import com.example.ibeaconsample.data.api.model.BeaconListItem
import retrofit2.Response
import retrofit2.http.GET

interface BeaconApiService {

    @GET("beacons")
    suspend fun fetchBeaconList(): Response<ApiResponse<List<BeaconListItem>>>
}
