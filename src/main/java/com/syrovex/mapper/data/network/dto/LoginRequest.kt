package com.syrovex.mapper.data.network.dto

/**
 * Body of POST auth/login: the user's email and password.
 */
data class LoginRequest(
    val email: String,
    val password: String
)
