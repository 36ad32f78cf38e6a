/*
 * Maps a zone part's status string to a fixed map colour; the match is exact and case-sensitive,
 * so "Planned" falls through to the default.
 */
package com.syrovex.mapper.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Map colour of a zone part's status: one for each status the backend uses, grey for any other.
 */
object StatusColors {
    fun getStatusColor(status: String): Color = when (status) {
        "planned" -> Color(0xFF1E88E5)
        "in_progress" -> Color(0xFFFB8C00)
        "completed" -> Color(0xFF43A047)
        "damaged" -> Color(0xFFE53935)
        else -> Color(0xFF9E9E9E)
    }
}
