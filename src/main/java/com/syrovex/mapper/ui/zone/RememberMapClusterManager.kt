/*
 * Ties a MapClusterManager to the current GoogleMap and re-clusters whenever the camera zoom
 * changes; callers get null until a map exists.
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.compose.CameraPositionState

@Composable
fun rememberMapClusterManager(
    map: GoogleMap?,
    cameraPositionState: CameraPositionState
): MapClusterManager? {
    val context = LocalContext.current
    // Recreated only when map changes, so listeners are registered once per map; null until a map
    // exists.
    val clusterManager = remember(map) {
        // The context captured is that of the first composition with this map; a later context
        // change alone does not rebuild the manager.
        if (map != null) MapClusterManager(context, map) else null
    }

    // Trigger re-cluster on zoom change
    LaunchedEffect(cameraPositionState.position.zoom) {
        // Does nothing while the map is null.
        clusterManager?.cluster()
    }

    return clusterManager
}
