package com.example.ibeaconsample.presentation.ui.navigation

sealed class Screen(val route: String) {
    // 스캐너 화면
    object Scanner : Screen("scanner")
    
    // 등록된 비콘 리스트 화면
    object RegisteredBeacons : Screen("registered")
    
    // 설정 화면
    object Settings : Screen("settings")
}
