/*
 * Frames the map on the loaded data: every point and every vertex of every line path goes into one
 * LatLngBounds. The camera is then set to its centre, at a zoom derived from its larger side.
 */
package com.syrovex.mapper.ui.zone

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.CameraPositionState
import kotlin.math.log2
import kotlin.math.max

/**
 * Centres the camera on the bounds of all points and line paths, zoomed so that their wider span
 * fits; does nothing when there are none.
 */
internal suspend fun fitCameraToData(
    cameraPositionState: CameraPositionState,
    points: List<MapPointFeature>,
    lines: List<MapMultiLineFeature>
) {
    val positions = points.map { it.latLng } + lines.flatMap { it.paths.flatten() }
    if (positions.isEmpty()) return
    val builder = LatLngBounds.builder()
    positions.forEach { builder.include(it) }
    val bounds = builder.build()
    val span = max(
        bounds.northeast.latitude - bounds.southwest.latitude,
        bounds.northeast.longitude - bounds.southwest.longitude
    )
    // The world is 360 degrees wide at zoom 0 and halves with each level; one level is left as margin.
    val zoom = if (span > 0) (log2(360 / span) - 1).toFloat().coerceIn(2f, 18f) else 16f
    // Assigning position jumps the camera without animation.
    cameraPositionState.position = CameraPosition.fromLatLngZoom(bounds.center, zoom)
}
