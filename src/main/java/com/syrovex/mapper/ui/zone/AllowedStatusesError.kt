package com.syrovex.mapper.ui.zone

import androidx.compose.material3.SnackbarHostState

/**
 * Handle allowed statuses fetch error with snackbar.
 */
internal suspend fun showAllowedStatusesError(
    snackbarHostState: SnackbarHostState
) {
    // This suspends until the snackbar is dismissed, so the caller waits.
    snackbarHostState.showSnackbar("Failed to load allowed statuses")
}
