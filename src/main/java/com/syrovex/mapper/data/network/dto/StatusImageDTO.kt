/*
 * Moshi-mapped image linked by zonePartStatusId to a zone part status, with an optional comment.
 */
package com.syrovex.mapper.data.network.dto

import com.squareup.moshi.Json

data class StatusImageDTO(
    val id: Int,
    @Json(name = "zone_part_status_id") val zonePartStatusId: Int,
    val image: String,
    val comment: String? = null
)
