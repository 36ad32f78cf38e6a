/*
 * Carries the login payload: the user plus access and refresh tokens, each with an expiry kept as
 * a raw string, read from snake_case JSON keys.
 */
package com.syrovex.mapper.data.network.dto

import com.squareup.moshi.Json

data class LoginData(
    val user: UserDTO?,

    @Json(name = "access_token")
    val accessToken: String?,

    @Json(name = "access_token_expires_at")
    val accessTokenExpiresAt: String?,

    @Json(name = "refresh_token")
    val refreshToken: String?,

    @Json(name = "refresh_token_expires_at")
    val refreshTokenExpiresAt: String?,

    @Json(name = "token_type")
    val tokenType: String? = "Bearer"
)
