package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.repository.UserRepository

/**
 * Use case for user registration.
 */
class RegisterUserUseCase(
    private val userRepository: UserRepository
) {
    /**
     * Registers a new user with the system.
     *
     * @param nickname User's nickname
     * @return Result from the repository's registration
     */
    suspend operator fun invoke(nickname: String): Result<String> {
        return userRepository.registerUser(nickname)
    }
}
