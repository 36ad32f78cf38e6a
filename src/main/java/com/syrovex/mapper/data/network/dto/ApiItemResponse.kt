package com.syrovex.mapper.data.network.dto

import com.squareup.moshi.Json

/**
 * Clase que representa la respuesta de un ítem de la API.
 */
data class ApiItemResponse<T>(
    @Json(name = "success") val success: Boolean? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "data") val data: T? = null
)
