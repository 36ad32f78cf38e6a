package com.syrovex.mapper.data.network.dto

/**
 * Data class para el DTO de estados permitidos.
 */
data class AllowedStatusesDTO(
    val current: String,
    val role: String,
    val allowed: List<String>
)
