package com.syrovex.mapper.data.network

import android.content.Context
import com.syrovex.mapper.data.local.TokenStore
import com.syrovex.mapper.data.network.dto.LoginResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Refresh flow:
 *  POST /auth/refresh
 *  Body: { "refresh_token": "..." }
 *
 *  On success the new tokens are saved and the failed request is retried.
 */
class TokenAuthenticator(private val context: Context) : Authenticator {

    /**
     * Serialises refreshes among concurrent 401s handled by this instance.
     */
    private val refreshMutex = Mutex()

    /**
     * Returning null hands the 401 back to the caller unchanged.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        // Stop infinite loops: if already retried, give up
        if (responseCount(response) >= 2) return null

        val tokenStore = TokenStore.getInstance(context)

        val refresh = tokenStore.refreshToken ?: return null

        // If refresh token itself expired, clear and force re-login
        if (tokenStore.isRefreshTokenExpired()) {
            tokenStore.clear()
            return null
        }

        // Only one refresh at a time
        return runBlocking {
            refreshMutex.withLock {
                // Someone else may have refreshed while we were waiting
                val latestAccess = tokenStore.accessToken
                val currentAuthHeader = response.request.header("Authorization")
                // The failed request carried an older token than the stored one, so another thread
                // already refreshed; retry with the stored token instead.
                if (latestAccess != null && currentAuthHeader != null && !currentAuthHeader.contains(latestAccess)) {
                    return@withLock newRequestWithAccessToken(response.request, tokenStore)
                }

                // Refresh using the stored refresh token
                val refreshed = refreshTokens(refreshToken = refresh)
                val data = refreshed?.data
                // A null response, false success or missing token counts as failure and clears
                // storage, forcing a new login.
                if (refreshed?.success != true || data?.accessToken == null || data.refreshToken == null) {
                    tokenStore.clear()
                    return@withLock null
                }

                // Save new tokens
                tokenStore.saveTokens(
                    accessToken = data.accessToken,
                    accessTokenExpiresAt = data.accessTokenExpiresAt,
                    refreshToken = data.refreshToken,
                    refreshTokenExpiresAt = data.refreshTokenExpiresAt,
                    tokenType = data.tokenType ?: "Bearer"
                )

                return@withLock newRequestWithAccessToken(response.request, tokenStore)
            }
        }
    }

    private fun newRequestWithAccessToken(original: Request, tokenStore: TokenStore): Request? {
        // Null if tokens were cleared meanwhile, which abandons the retry.
        val access = tokenStore.accessToken ?: return null
        val type = tokenStore.tokenType

        return original.newBuilder()
            .header("Authorization", "$type $access")
            .build()
    }

    /**
     * Counts this response and its priorResponse chain: a first 401 gives 1, a 401 after one retry
     * gives 2.
     */
    private fun responseCount(response: Response): Int {
        var result = 1
        var prior = response.priorResponse
        while (prior != null) {
            result++
            prior = prior.priorResponse
        }
        return result
    }

    private suspend fun refreshTokens(refreshToken: String): LoginResponse? {
        // Plain client without the auth interceptor and authenticator
        val moshi = Moshi.Builder()
            .addLast(KotlinJsonAdapterFactory())
            .build()

        // Built on every refresh with a bare client, so the call gets no Authorization header and
        // cannot re-enter this authenticator. The base URL is ApiClient's setting.
        val retrofit = Retrofit.Builder()
            .baseUrl(ApiClient.baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(OkHttpClient.Builder().build())
            .build()

        val service = retrofit.create(ApiService::class.java)
        return try {
            service.refresh(mapOf("refresh_token" to refreshToken))
        } catch (e: IOException) {
            // A timeout or lost connection says nothing of the tokens: the call fails with it and
            // they stay.
            throw e
        } catch (_: Exception) {
            null
        }
    }
}
