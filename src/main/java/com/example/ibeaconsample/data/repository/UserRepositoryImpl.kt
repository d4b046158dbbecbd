/*
 * Registers this device's user with the server and queues location reports for sending.
 * Registration creates a random device UUID, adds a fixed suffix to the nickname, calls the API,
 * and on success saves the entered nickname, the server's nickname and the UUID in secure storage.
 * Beacon and no-beacon reports read that saved server nickname, stamp the request with the time in
 * Asia/Seoul, and push it onto an unbounded channel. One coroutine started at construction drains
 * the channel and sends each request to the API. Reports therefore depend on an earlier successful
 * registerUser.
 */
package com.example.ibeaconsample.data.repository

import android.util.Log
import com.example.ibeaconsample.data.api.UserApiService
import com.example.ibeaconsample.data.api.model.CreateUserRequest
import com.example.ibeaconsample.data.api.model.LocationReportRequest
import com.example.ibeaconsample.data.datasource.SecureStorage
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.repository.UserRepository
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * UserRepository 구현
 */
class UserRepositoryImpl(
    private val api: UserApiService,
    private val secureStorage: SecureStorage
) : UserRepository {

    companion object {
        private const val TAG = "UserRepositoryImpl"
        /**
         * For example "kim" is sent as "kim_a"; reports later use the nickname the server returns,
         * not this suffixed value.
         */
        private const val NICKNAME_SUFFIX = "_a" // 닉네임에 붙일 고정 문자열
    }

    // 위치 전송 큐 (최대 크기 무제한 - 필요시 Channel.CONFLATED 또는 버퍼 크기 설정 가능)
    private val locationReportQueue = Channel<LocationReportRequest>(capacity = Channel.UNLIMITED)

    // 백그라운드 작업을 위한 CoroutineScope
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The worker starts at construction, so requests queued at any point are processed; each
     * instance has its own queue and worker.
     */
    init {
        // 백그라운드에서 큐에 쌓인 위치 전송을 처리하는 워커 시작
        startQueueProcessor()
    }

    /**
     * 백그라운드에서 위치 전송 큐를 처리하는 워커
     */
    private fun startQueueProcessor() {
        scope.launch {
            // The loop suspends while the queue is empty and sends requests one at a time in the
            // order they were queued.
            for (locationReport in locationReportQueue) {
                try {
                    Log.d(TAG, "📤 [큐 처리] Location Report - ${locationReport.nickName}, Beacon: ${locationReport.beaconMajor}:${locationReport.beaconMinor}")

                    val response = api.sendLocationReport(locationReport)

                    if (response.success) {
                        Log.i(TAG, "✅ [큐 처리 완료] Location Report 성공 - ${locationReport.nickName}")
                    } else {
                        Log.w(TAG, "⚠️ [큐 처리 실패] ${response.message}")
                    }
                } catch (e: Exception) {
                    // Catching inside the loop keeps one failed request from ending the worker;
                    // the request is not retried.
                    Log.e(TAG, "❌ [큐 처리 오류] ${e.message}", e)
                    // 실패한 작업은 큐에서 제거되지만 로그로 기록
                }
            }
        }
    }

    override suspend fun registerUser(nickname: String): Result<String> {
        return try {
            // A new UUID is made on every call, so registering again gives the device a different
            // id.
            val deviceUuid = UUID.randomUUID().toString()
            // 닉네임에 _a suffix 붙이기
            val nicknameWithSuffix = "${nickname}${NICKNAME_SUFFIX}"

            Log.d(TAG, "📤 [API 요청] 사용자 등록 - nickname: $nicknameWithSuffix (원본: $nickname), deviceUuid: $deviceUuid")

            val response = api.createUser(
                CreateUserRequest(
                    userNickName = nicknameWithSuffix,
                    deviceUuid = deviceUuid
                )
            )

            // Both a success flag and non-null data are needed; a success response without data is
            // treated as a failure.
            if (response.success && response.data != null) {
                Log.i(TAG, "✅ [API 응답] 사용자 등록 성공 - serverNickname: ${response.data.nickName}")
                // 로컬 저장소에 등록 정보 저장
                secureStorage.saveUserRegistration(nickname, response.data.nickName, deviceUuid)
                Result.success(response.data.nickName)
            } else {
                Log.w(TAG, "⚠️ [API 응답] 사용자 등록 실패 - ${response.message}")
                Result.failure(Exception(response.message))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine cancels instead of getting a
            // Result.failure.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "❌ [API 오류] 사용자 등록 실패 - ${e.message}", e)
            Result.failure(e)
        }
    }

    override suspend fun sendLocationReport(beacon: BeaconInfo): Result<Unit> {
        val serverNickname = secureStorage.getServerNickname()
        // Without a stored server nickname, meaning registerUser has not succeeded, nothing is
        // queued.
        if (serverNickname == null) {
            return Result.failure(Exception("User not registered"))
        }

        return try {
            // The time is formatted as colon-separated date, a dash, then colon-separated time,
            // always in Korea time whatever the device's zone.
            val timestamp = DateTimeFormatter.ofPattern("yyyy:MM:dd-HH:mm:ss")
                .withZone(ZoneId.of("Asia/Seoul"))
                .format(Instant.now())

            // LocationReportRequest 생성
            val request = LocationReportRequest(
                nickName = serverNickname,
                beaconUuid = beacon.uuid,
                beaconMajor = beacon.major.toString(),
                beaconMinor = beacon.minor.toString(),
                timestamp = timestamp
            )

            // 큐에 추가 (백그라운드에서 처리됨)
            locationReportQueue.send(request)

            Log.d(TAG, "📥 [큐 추가] Location Report - $serverNickname, Beacon: ${beacon.major}:${beacon.minor}")
            // Success here only means the request was queued; delivery results show up only in the
            // worker's logs.
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "❌ [큐 오류] Location Report 추가 실패 - ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Delegates to secure storage, which registerUser fills on success.
     */
    override fun hasUserRegistration(): Boolean = secureStorage.hasUserRegistration()

    override fun getServerNickname(): String? = secureStorage.getServerNickname()

    override suspend fun sendNoBeaconReport(): Result<Unit> {
        val serverNickname = secureStorage.getServerNickname()
        if (serverNickname == null) {
            return Result.failure(Exception("User not registered"))
        }

        // Uses the same queue as beacon reports, so the two kinds are sent in the order they were
        // queued.
        return try {
            val timestamp = DateTimeFormatter.ofPattern("yyyy:MM:dd-HH:mm:ss")
                .withZone(ZoneId.of("Asia/Seoul"))
                .format(Instant.now())

            // 비콘이 없을 때는 모든 필드를 빈 문자열로 전송
            val request = LocationReportRequest(
                nickName = serverNickname,
                beaconUuid = "",
                beaconMajor = "",
                beaconMinor = "",
                timestamp = timestamp
            )

            // 큐에 추가 (백그라운드에서 처리됨)
            locationReportQueue.send(request)

            // Same as sendLocationReport, success means the empty report was queued, not
            // delivered.
            Log.d(TAG, "📥 [큐 추가] No Beacon Report - $serverNickname (empty values)")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "❌ [큐 오류] No Beacon Report 추가 실패 - ${e.message}", e)
            Result.failure(e)
        }
    }
}
