package com.syrovex.mapper.data.network.dto

import com.squareup.moshi.Json

/**
 * DTO for Zone Part Status from API
 */
data class ZonePartStatusDTO(
    val id: Int,
    @Json(name = "zone_part_id")
    val zonePartId: Int,
    @Json(name = "user_id")
    val userId: Int,
    val status: String,
    val comment: String? = null,
    @Json(name = "created_at")
    val createdAt: String,
    @Json(name = "status_images")
    val statusImages: List<StatusImageDTO>? = null
)
