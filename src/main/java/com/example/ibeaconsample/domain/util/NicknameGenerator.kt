package com.example.ibeaconsample.domain.util

/**
 * 한글 닉네임 자동 생성기 (성씨 + 동물이름)
 */
object NicknameGenerator {
    private val koreanSurnames = listOf(
        "김", "이", "박", "최", "정",
        "강", "조", "윤", "장", "임"
    )

    private val animalNames = listOf(
        "사자", "호랑이", "독수리", "수달", "토끼",
        "여우", "늑대", "팬더", "코알라", "펭귄",
        "돌고래", "거북이", "다람쥐", "고양이", "강아지",
        "부엉이", "햄스터", "원숭이", "기린", "코끼리"
    )

    /**
     * 한글 성씨 + 동물이름 조합으로 닉네임 생성
     * 예: 김사자, 이독수리, 박강아지
     */
    fun generate(): String {
        return "${koreanSurnames.random()}${animalNames.random()}"
    }
}
