package com.syrovex.mapper.data.network

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object ApiClient {

    // Base URL of the backend API.
    // Endpoints used:
    // POST /auth/login
    // GET  /auth/me
    // GET  /projects
    // GET  /project-zones/{projectId}
    // GET  /zone-data/{zoneId}
    // etc.
    private const val BASE_URL = "https://app-server.example/api/"

    /**
     * The one setting for the API base URL, used here and by TokenAuthenticator: the system
     * property mapper.api.baseUrl (the stubs/ backend on 127.0.0.1, say), else BASE_URL.
     */
    internal val baseUrl: String = System.getProperty("mapper.api.baseUrl") ?: BASE_URL

    @Volatile
    private var retrofit: Retrofit? = null

    /**
     * Only the Retrofit instance is shared; a new ApiService proxy is made on every call. The
     * context of the first caller backs both token helpers.
     */
    fun getService(context: Context): ApiService {
        // The volatile read plus the second null check under the lock mean racing threads build
        // Retrofit once, and later calls skip the lock.
        return (retrofit ?: synchronized(this) {
            retrofit ?: buildRetrofit(context).also { retrofit = it }
        }).create(ApiService::class.java)
    }

    private fun buildRetrofit(context: Context): Retrofit {
        // Added after AuthInterceptor, so it logs requests already carrying Authorization, which
        // is why that header is redacted.
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.HEADERS
            // Keep access tokens out of the logs
            redactHeader("Authorization")
        }

        // AuthInterceptor attaches "Authorization: <token_type> <access_token>" to requests.
        // TokenAuthenticator calls POST /auth/refresh when a request gets a 401 response,
        // saves the new tokens, then retries the original request.
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(context))
            .authenticator(TokenAuthenticator(context))
            .addInterceptor(logging)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // KotlinJsonAdapterFactory goes last so any adapters registered before it take priority.
        val moshi = Moshi.Builder()
            .addLast(KotlinJsonAdapterFactory())
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(client)
            .build()
    }
}
