package com.syrovex.mapper.ui.zone

import androidx.compose.material3.SnackbarHostState

/**
 * Handle location permission denial with snackbar.
 */
internal suspend fun showPermissionDenied(
    snackbarHostState: SnackbarHostState
) {
    // This suspends until the snackbar is dismissed, so the caller waits.
    snackbarHostState.showSnackbar("Location permission denied")
}
