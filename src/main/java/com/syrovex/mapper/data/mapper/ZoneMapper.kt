/*
 * Copies network zone records into domain Zones field for field, file references included, with no
 * defaults or checks.
 */
package com.syrovex.mapper.data.mapper

import com.syrovex.mapper.data.network.dto.ZoneDTO
import com.syrovex.mapper.domain.model.Zone

fun ZoneDTO.toDomain(): Zone {
    return Zone(
        id = this.id,
        projectId = this.projectId,
        zoneName = this.zoneName,
        description = this.description,
        status = this.status,
        lineFile = this.lineFile,
        coverFile = this.coverFile,
        kmlLineFile = this.kmlLineFile,
        kmlCoverFile = this.kmlCoverFile
    )
}

/**
 * Keeps element order; empty input gives an empty list.
 */
fun List<ZoneDTO>.toDomain(): List<Zone> = this.map { it.toDomain() }
