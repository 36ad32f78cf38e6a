/*
 * Holds a status-creation reply: success flag, optional message and a nullable ZonePartStatusDTO
 * payload.
 */
package com.syrovex.mapper.data.network.dto

data class CreateStatusResponse(
    val success: Boolean,
    val message: String?,
    val data: ZonePartStatusDTO?
)
