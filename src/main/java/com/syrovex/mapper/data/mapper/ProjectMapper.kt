/*
 * Copies network project records into domain Projects field for field, with no renaming, defaults
 * or checks.
 */
package com.syrovex.mapper.data.mapper

import com.syrovex.mapper.data.network.dto.ProjectDTO
import com.syrovex.mapper.domain.model.Project

fun ProjectDTO.toDomain(): Project {
    return Project(
        id = this.id,
        name = this.name,
        description = this.description,
        startDate = this.startDate,
        targetEndDate = this.targetEndDate,
        status = this.status
    )
}

/**
 * Keeps list order; an empty list gives an empty list.
 */
fun List<ProjectDTO>.toDomain(): List<Project> = this.map { it.toDomain() }
