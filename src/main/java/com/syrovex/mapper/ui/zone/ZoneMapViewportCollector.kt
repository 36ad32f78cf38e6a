/*
 * Reloads the points and lines inside the visible map area whenever the camera moves. Each
 * emission records the current bounds, cancels the previous load and starts a new one on the IO
 * dispatcher. The zoom chooses the caps, and the results are passed to updateViewport on the main
 * thread.
 */
package com.syrovex.mapper.ui.zone

import android.util.Log

import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLngBounds
import com.syrovex.mapper.data.repository.ZoneRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ZoneMapViewportCollector(
    private val googleMap: MutableState<GoogleMap?>,
    private val currentBounds: MutableState<LatLngBounds?>,
    private val scope: CoroutineScope,
    private val repository: ZoneRepository,
    private val projectId: Int,
    private val zoneId: Int,
    private val viewportPoints: MutableState<List<MapPointFeature>>,
    private val viewportLines: MutableState<List<MapMultiLineFeature>>
) : FlowCollector<Pair<CameraPosition, Float>> {

    // The load for the last camera position; a newer one cancels it, so an old region's slower
    // query can't overwrite the new one.
    private var job: Job? = null

    override suspend fun emit(value: Pair<CameraPosition, Float>) {
        val zoom = value.second
        // If the map or its projection is not ready yet, the emission is dropped, and the stored
        // bounds and the running job stay as they are.
        val bounds = googleMap.value?.projection?.visibleRegion?.latLngBounds ?: return
        currentBounds.value = bounds

        job?.cancel()
        job = scope.launch(Dispatchers.IO) {
            // Caps step down as zoom falls. For example, zoom 15 takes the 14 branch, which gives
            // 1500 points and 1200 lines. Below zoom 10 the caps are 300 and 200.
            val maxPointsLimit = when {
                zoom >= 18f -> 3000
                zoom >= 16f -> 2000
                zoom >= 14f -> 1500
                zoom >= 12f -> 1000
                zoom >= 10f -> 600
                else -> 300
            }
            val maxLinesLimit = when {
                zoom >= 18f -> 2000
                zoom >= 16f -> 1500
                zoom >= 14f -> 1200
                zoom >= 12f -> 800
                zoom >= 10f -> 500
                else -> 200
            }

            // An out-of-memory error becomes an empty list, so the other query and the update
            // still run.
            val dbPoints = try {
                repository.getPointsInViewport(projectId, zoneId, bounds)
            } catch (e: OutOfMemoryError) {
                Log.e("ZoneMap", "OOM loading points, returning empty", e)
                emptyList()
            }

            val dbLines = try {
                repository.getLinesInViewport(projectId, zoneId, bounds, zoom, maxLinesLimit)
            } catch (e: OutOfMemoryError) {
                Log.e("ZoneMap", "OOM loading lines, returning empty", e)
                emptyList()
            }

            // State is written on the main thread. The point cap goes to updateViewport, not to
            // the points query.
            withContext(Dispatchers.Main) {
                updateViewport(viewportPoints, dbPoints, maxPointsLimit, viewportLines, dbLines)
            }
        }
    }
}
