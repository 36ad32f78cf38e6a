/*
 * Fetches a point's allowed statuses and publishes them through the given state, which the
 * caller's dialog watches; any Exception thrown by the fetch becomes a snackbar message instead of
 * reaching the caller.
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.syrovex.mapper.data.network.ApiService
import com.syrovex.mapper.data.network.dto.AllowedStatusesDTO

/**
 * A tapped point: its allowed statuses go to the dialog's state, or a failure to the snackbar.
 */
internal suspend fun showAllowedStatuses(
    api: ApiService,
    id: Int,
    allowedStatuses: MutableState<AllowedStatusesDTO?>,
    snackbarHostState: SnackbarHostState
) {
    try {
        allowedStatuses.value = fetchAllowedStatuses(api, id)
    } catch (e: Exception) {
        showAllowedStatusesError(snackbarHostState)
    }
}
