package com.syrovex.mapper.domain.model

/**
 * Domain model for Project
 */
data class Project(
    val id: Int,
    val name: String,
    val description: String? = null,
    val startDate: String? = null,
    val targetEndDate: String? = null,
    val status: String? = null
)
