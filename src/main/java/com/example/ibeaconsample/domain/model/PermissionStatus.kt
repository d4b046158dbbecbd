package com.example.ibeaconsample.domain.model

// 権限ステータス
enum class PermissionStatus {
    GRANTED,        // 許可
    DENIED,         // 拒否
    NOT_DETERMINED, // 未設定
    DISABLED        // 無効（位置情報サービスが無効など）
}
