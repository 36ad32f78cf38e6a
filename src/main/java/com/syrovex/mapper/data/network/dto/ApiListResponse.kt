package com.syrovex.mapper.data.network.dto

import com.squareup.moshi.Json

/**
 * Clase que representa la respuesta de una lista de la API.
 */
data class ApiListResponse<T>(
    @Json(name = "success") val success: Boolean? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "data") val data: List<T>? = null
)
