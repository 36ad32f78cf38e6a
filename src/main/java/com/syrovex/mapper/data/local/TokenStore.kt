/*
 * Persists the sign-in tokens in a private SharedPreferences file and reads them back on demand.
 * saveTokens writes all five values in one edit, clear wipes the file, and isRefreshTokenExpired
 * compares the saved refresh expiry with the current time. getInstance keeps a single store per
 * process, so every caller sees the same preferences.
 */
package com.syrovex.mapper.data.local

import android.content.Context
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/**
 * The signed-in user's tokens, kept in SharedPreferences so that they outlive the process. One
 * instance per process, backed by the application context.
 */
class TokenStore private constructor(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("auth_tokens", Context.MODE_PRIVATE)

    /**
     * These getters read the preferences on every access instead of caching, so a saveTokens or
     * clear made elsewhere is seen at once; each returns null when nothing was saved.
     */
    val accessToken: String? get() = prefs.getString(KEY_ACCESS, null)
    val refreshToken: String? get() = prefs.getString(KEY_REFRESH, null)
    // Bearer when no type was saved
    val tokenType: String get() = prefs.getString(KEY_TYPE, null) ?: "Bearer"

    fun saveTokens(
        accessToken: String,
        accessTokenExpiresAt: String?,
        refreshToken: String,
        refreshTokenExpiresAt: String?,
        tokenType: String
    ) {
        // One editor carries every key, so the five values are applied together, and apply writes
        // to disk in the background; a null expiry is put as null, which removes that key, so
        // isRefreshTokenExpired then returns false.
        prefs.edit()
            .putString(KEY_ACCESS, accessToken)
            .putString(KEY_ACCESS_EXPIRES, accessTokenExpiresAt)
            .putString(KEY_REFRESH, refreshToken)
            .putString(KEY_REFRESH_EXPIRES, refreshTokenExpiresAt)
            .putString(KEY_TYPE, tokenType)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    /**
     * True once the saved ISO-8601 refresh expiry has passed. With no expiry saved, or one that
     * can't be read, the server decides.
     */
    fun isRefreshTokenExpired(): Boolean {
        // OffsetDateTime.parse needs an offset, so a saved local time without one throws and is
        // treated as not expired.
        val expiresAt = prefs.getString(KEY_REFRESH_EXPIRES, null) ?: return false
        return try {
            OffsetDateTime.parse(expiresAt).isBefore(OffsetDateTime.now())
        } catch (e: DateTimeParseException) {
            false
        }
    }

    companion object {
        private const val KEY_ACCESS = "access_token"
        private const val KEY_ACCESS_EXPIRES = "access_token_expires_at"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_REFRESH_EXPIRES = "refresh_token_expires_at"
        private const val KEY_TYPE = "token_type"

        @Volatile
        private var instance: TokenStore? = null

        /**
         * Same double-checked locking as the database; the constructor is private, so this is the
         * only way to get a store.
         */
        fun getInstance(context: Context): TokenStore =
            instance ?: synchronized(this) {
                instance ?: TokenStore(context).also { instance = it }
            }
    }
}
