/*
 * Shows the exception message in a snackbar; a null message appears as "null".
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.material3.SnackbarHostState

internal suspend fun showZoneError(
    snackbarHostState: SnackbarHostState,
    e: Exception
) {
    snackbarHostState.showSnackbar("Error: ${e.message}")
}
