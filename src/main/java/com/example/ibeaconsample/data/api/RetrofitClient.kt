/*
 * Creates Retrofit API services whose traffic all passes through one interceptor. The interceptor
 * records each request, response and failure through an optional logging use case. Until
 * initialize is called, calls go through unrecorded. The interceptor reads the field on every
 * call, so services created earlier also start logging after initialize. Each getter builds a new
 * OkHttpClient and Retrofit instance and reads the base URL property at that moment.
 */
package com.example.ibeaconsample.data.api

import com.example.ibeaconsample.domain.usecase.LogNetworkEventUseCase
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit クライアント
 * ベース URL はシステムプロパティ "ibeacon.apiBaseUrl" (デフォルト: http://localhost:8080/)
 */
object RetrofitClient {

    private var logNetworkEventUseCase: LogNetworkEventUseCase? = null

    fun initialize(logNetworkEventUseCase: LogNetworkEventUseCase) {
        this.logNetworkEventUseCase = logNetworkEventUseCase
    }

    fun getUserApiService(): UserApiService = createRetrofit().create(UserApiService::class.java)

    fun getBeaconApiService(): BeaconApiService = createRetrofit().create(BeaconApiService::class.java)

    private fun createRetrofit(): Retrofit {
        val client = OkHttpClient.Builder()
            .addInterceptor(networkLoggingInterceptor)
            .build()
        return Retrofit.Builder()
            .baseUrl(System.getProperty("ibeacon.apiBaseUrl", "http://localhost:8080/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    // すべてのリクエスト・レスポンス・エラーを NetworkEvent として記録
    private val networkLoggingInterceptor = Interceptor { chain ->
        val request = chain.request()
        val endpoint = request.url.toString()
        val logger = logNetworkEventUseCase
        // Writes the request body into a buffer so it can be logged as UTF-8 text. This gives null
        // when the request has no body.
        val requestBody = request.body?.let { body -> Buffer().also { body.writeTo(it) }.readUtf8() }
        // runBlocking lets the suspend logger run inside the synchronous interceptor. Logging
        // finishes before proceed sends the request.
        logger?.let { runBlocking { it.logRequest(endpoint, request.method, requestBody) } }

        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            logger?.let { runBlocking { it.logError(endpoint, null, e.message) } }
            throw e
        }
        // peekBody reads a copy of the whole body, so the original response is still unread for
        // the Gson converter.
        val responseBody = response.peekBody(Long.MAX_VALUE).string()
        logger?.let {
            runBlocking {
                if (response.isSuccessful) {
                    it.logResponse(endpoint, response.code, responseBody)
                } else {
                    it.logError(endpoint, response.code, response.message, responseBody)
                }
            }
        }
        response
    }
}
