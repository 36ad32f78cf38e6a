/*
 * Immutable snapshot of the zones screen, held and replaced whole by the view model.
 */
package com.syrovex.mapper.ui.zones

import com.syrovex.mapper.domain.model.Zone

data class ZonesUiState(
    val zones        : List<Zone> = emptyList(),
    val isLoading    : Boolean    = false,
    val errorMessage : String?    = null,
    val projectId    : Int        = 0
)
