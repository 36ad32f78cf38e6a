package com.syrovex.mapper.data.network.dto

import com.squareup.moshi.Json

/**
 * Data class que representa un rol en un proyecto.
 */
data class ProjectRoleDTO(
    @Json(name = "project_id") val projectId: Int,
    val role: String
)
