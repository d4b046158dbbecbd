/*
 * Stores the user's registration, made of two nicknames and a device UUID, in
 * EncryptedSharedPreferences, with both key names and values encrypted under a master key.
 * saveUserRegistration writes all three together, and the getters return null until that happens
 * or after clearUserRegistration.
 */
package com.example.ibeaconsample.data.datasource

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SecureStorage(context: Context) {

    companion object {
        private const val PREFS_NAME = "secure_prefs"
        private const val KEY_USER_INPUT_NICKNAME = "user.inputNickname"
        private const val KEY_SERVER_NICKNAME = "user.serverNickname"
        private const val KEY_DEVICE_UUID = "user.deviceUuid"
    }

    /**
     * The AES-256-GCM master key is held in the Android Keystore. Preference names use
     * deterministic AES-256-SIV so lookups by name still work, and values use AES-256-GCM.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun saveUserRegistration(userInputNickname: String, serverNickname: String, deviceUuid: String) {
        with(sharedPreferences.edit()) {
            putString(KEY_USER_INPUT_NICKNAME, userInputNickname)
            putString(KEY_SERVER_NICKNAME, serverNickname)
            putString(KEY_DEVICE_UUID, deviceUuid)
            apply()
        }
    }

    /**
     * Registration counts as present whenever the device UUID is stored, whatever the nickname
     * entries hold.
     */
    fun hasUserRegistration(): Boolean {
        return sharedPreferences.getString(KEY_DEVICE_UUID, null) != null
    }

    fun getUserInputNickname(): String? {
        return sharedPreferences.getString(KEY_USER_INPUT_NICKNAME, null)
    }

    fun getServerNickname(): String? {
        return sharedPreferences.getString(KEY_SERVER_NICKNAME, null)
    }

    fun getDeviceUuid(): String? {
        return sharedPreferences.getString(KEY_DEVICE_UUID, null)
    }

    fun clearUserRegistration() {
        // clear() removes every entry in this preferences file, not only the three registration
        // keys.
        sharedPreferences.edit().clear().apply()
    }
}
