package com.example.ibeaconsample.domain.repository

import com.example.ibeaconsample.domain.model.BeaconInfo

/**
 * ユーザー関連の操作を定義するリポジトリインターフェース
 */
interface UserRepository {
    /**
     * ユーザーを登録する
     */
    suspend fun registerUser(nickname: String): Result<String>
    
    /**
     * BeaconInfoをサーバーに送信する
     */
    suspend fun sendLocationReport(beacon: BeaconInfo): Result<Unit>
    
    /**
     * 近くにビーコンがない状態をサーバーに通知する
     */
    suspend fun sendNoBeaconReport(): Result<Unit>

    /**
     * ユーザーが登録済みかどうかを確認する
     */
    fun hasUserRegistration(): Boolean

    /**
     * サーバー上のニックネームを取得する
     */
    fun getServerNickname(): String?
}
