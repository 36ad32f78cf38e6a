package com.syrovex.mapper.domain.model

/**
 * Domain model for Zone
 */
data class Zone(
    val id: Int,
    val projectId: Int,
    val zoneName: String,
    val description: String? = null,
    val status: String? = null,
    val lineFile: String? = null,
    val coverFile: String? = null,
    val kmlLineFile: String? = null,
    val kmlCoverFile: String? = null
)
