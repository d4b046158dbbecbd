package com.example.ibeaconsample.data.repository

import android.util.Log
import com.example.ibeaconsample.data.api.BeaconApiService
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.repository.BeaconApiRepository
import kotlinx.coroutines.CancellationException

class BeaconApiRepositoryImpl(
    private val apiService: BeaconApiService
) : BeaconApiRepository {

    companion object {
        private const val TAG = "BeaconApiRepository"
    }

    override suspend fun fetchBeaconList(): Result<List<RegisteredBeacon>> {
        return try {
            val response = apiService.fetchBeaconList()
            // Both the HTTP status and the body's success flag must pass. A missing body counts as
            // failure.
            if (response.isSuccessful && response.body()?.success == true) {
                val beaconItems = response.body()?.data ?: emptyList()
                // A bad entry is dropped and logged instead of failing the whole list, so the
                // result may be shorter than the server data.
                val registeredBeacons = beaconItems.mapNotNull { item ->
                    try {
                        val major = item.major.toIntOrNull()
                        val minor = item.minor.toIntOrNull()

                        if (major != null && minor != null) {
                            // The fetch time stands in as the last-seen time.
                            RegisteredBeacon(
                                uuid = item.uuid,
                                major = major,
                                minor = minor,
                                alias = item.alias,
                                lastSeenTimestamp = System.currentTimeMillis()
                            )
                        } else {
                            Log.w(TAG, "Invalid major/minor: ${item.major}/${item.minor}")
                            null
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Invalid beacon data: ${item.uuid}", e)
                        null
                    }
                }
                Log.d(TAG, "Fetched ${registeredBeacons.size} beacons from server")
                Result.success(registeredBeacons)
            } else {
                val errorMessage = response.body()?.message ?: "Unknown error"
                Log.e(TAG, "API error: $errorMessage")
                Result.failure(Exception(errorMessage))
            }
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so without this rethrow the generic
            // catch below would turn coroutine cancellation into a failed Result and the caller
            // would keep running.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch beacons", e)
            Result.failure(e)
        }
    }
}
