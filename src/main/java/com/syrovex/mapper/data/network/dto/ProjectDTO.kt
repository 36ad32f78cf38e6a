package com.syrovex.mapper.data.network.dto

import com.squareup.moshi.Json

/**
 * Data class para el DTO de proyectos.
 */
data class ProjectDTO(
    val id: Int,
    val name: String,
    val description: String? = null,

    @Json(name = "start_date")
    val startDate: String? = null,

    @Json(name = "target_end_date")
    val targetEndDate: String? = null,

    val status: String? = null
)
