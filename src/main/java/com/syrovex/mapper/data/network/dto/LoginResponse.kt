/*
 * Wraps a login reply: success flag, optional message and a nullable LoginData payload.
 */
package com.syrovex.mapper.data.network.dto

data class LoginResponse(
    val success: Boolean,
    val message: String?,
    val data: LoginData?
)
