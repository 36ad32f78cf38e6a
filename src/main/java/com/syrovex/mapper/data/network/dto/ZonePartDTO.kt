package com.syrovex.mapper.data.network.dto

import com.squareup.moshi.Json

// ============== ЧАСТИ ЗОНЫ ==============

data class ZonePartDTO(
    val id: Int,
    @Json(name = "project_zone_id") val projectZoneId: Int? = null,
    val name: String? = null,
    val type: String? = null,
    @Json(name = "part_type") val partType: String? = null,
    val length: Double? = null,
    val geometry: Any? = null,
    val properties: Any? = null,
    val status: String? = null,
    @Json(name = "status_updated_at") val statusUpdatedAt: String? = null,
    @Json(name = "status_updated_by") val statusUpdatedBy: Int? = null,
    @Json(name = "status_update_id") val statusUpdateId: Int? = null,
    @Json(name = "zonepartstatuses") val zonePartStatuses: List<ZonePartStatusDTO>? = null
)
