package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.repository.BeaconApiRepository
import com.example.ibeaconsample.domain.repository.BeaconCacheRepository

/**
 * 프로덕션 비콘 로드 UseCase
 *
 * 캐시 또는 API에서 비콘을 로드하고, API 결과를 캐시에 저장
 */
class LoadProductionBeaconsUseCase(
    private val apiRepository: BeaconApiRepository,
    private val cacheRepository: BeaconCacheRepository
) {
    /**
     * 캐시에서 비콘 로드
     *
     * @return 캐시된 비콘 목록 (없으면 빈 목록)
     */
    fun loadFromCache(): List<RegisteredBeacon> {
        return cacheRepository.loadCachedBeacons() ?: emptyList()
    }

    /**
     * API에서 비콘 가져오기 (성공 시 캐시에 저장)
     *
     * @return 성공 시 비콘 목록, 실패 시 예외
     */
    suspend fun loadFromApi(): Result<List<RegisteredBeacon>> {
        return apiRepository.fetchBeaconList().also { result ->
            result.onSuccess { beacons ->
                cacheRepository.cacheBeacons(beacons)
            }
        }
    }

    /**
     * 캐시된 비콘이 있는지 확인
     */
    val hasCachedBeacons: Boolean
        get() = cacheRepository.hasCachedBeacons

    /**
     * 캐시 초기화
     */
    fun clearCache() {
        cacheRepository.clearCache()
    }
}
