/*
 * Moshi-mapped user; @Json maps the snake_case keys, isSuperAdmin defaults to false and
 * projectRoles to an empty list.
 */
package com.syrovex.mapper.data.network.dto

import com.squareup.moshi.Json

data class UserDTO(
    val id: Int,
    val name: String,
    val email: String,
    @Json(name = "is_super_admin") val isSuperAdmin: Boolean = false,
    @Json(name = "project_roles") val projectRoles: List<ProjectRoleDTO> = emptyList()
)
