package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.repository.UserRepository

/**
 * 등록 상태 확인 UseCase
 *
 * 사용자 등록 여부를 확인합니다.
 */
class CheckRegistrationUseCase(
    private val userRepository: UserRepository
) {
    /**
     * 기기가 등록되었는지 확인
     *
     * @return 등록 완료 여부
     */
    fun hasRegistration(): Boolean {
        return userRepository.hasUserRegistration()
    }

    /**
     * 서버 닉네임 반환
     *
     * @return 서버 닉네임
     */
    fun getServerNickname(): String? {
        return userRepository.getServerNickname()
    }
}
