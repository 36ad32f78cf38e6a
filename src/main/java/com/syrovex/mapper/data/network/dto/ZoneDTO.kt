package com.syrovex.mapper.data.network.dto

import com.squareup.moshi.Json

// ============== ЗОНЫ ==============

data class ZoneDTO(
    val id: Int,
    @Json(name = "project_id") val projectId: Int,
    @Json(name = "zone_name") val zoneName: String,
    val description: String? = null,
    val status: String? = null,
    @Json(name = "line_file") val lineFile: String? = null,
    @Json(name = "cover_file") val coverFile: String? = null,
    @Json(name = "kml_line_file") val kmlLineFile: String? = null,
    @Json(name = "kml_cover_file") val kmlCoverFile: String? = null
)
