package com.example.ibeaconsample.data.datasource.algorithm

/**
 * RSSI測定データ
 */
data class RSSIMeasurement(
    val rssi: Int,
    val timestamp: Long
)
