/*
 * Entry composable for a zone map that passes its arguments unchanged to ZoneActualMapScreen.
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.runtime.Composable

@Composable
fun ZoneMapScreen(
    projectId: Int,
    zoneId: Int,
    onNavigateUp: () -> Unit
) {
    ZoneActualMapScreen(
        projectId = projectId,
        zoneId = zoneId,
        onNavigateUp = onNavigateUp
    )
}
