/*
 * Ends a failed zone load: clears the loading flag, stores the exception message (or a fallback)
 * in errorText, and shows that text in a snackbar.
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handle load-data error: stop loading, show error text, and show snackbar.
 */
internal suspend fun showLoadError(
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    e: Exception,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    isLoading.value = false
    errorText.value = e.message ?: "Failed to load zone data"
    // Launched separately so the caller never waits for the snackbar to be dismissed.
    scope.launch {
        snackbarHostState.showSnackbar(
            e.message ?: "Failed to load zone data"
        )
    }
}
