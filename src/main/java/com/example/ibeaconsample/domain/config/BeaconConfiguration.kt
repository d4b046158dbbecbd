package com.example.ibeaconsample.domain.config

/**
 * 開発/本番モードの設定
 * システムプロパティ "ibeacon.devMode" (デフォルト: true) で切り替え
 */
object BeaconConfiguration {

    fun isDevMode(): Boolean = System.getProperty("ibeacon.devMode", "true").toBoolean()
}
