/*
 * Loads a zone's parts through the repository, turns them into map point and line features with
 * icons, and publishes them to shared Compose state. The refresh is awaited before the parts are
 * read. Parsing runs in the caller's context, and only the state writes switch to
 * Dispatchers.Main. Any exception from the refresh, the read or the parse goes to showLoadError
 * instead of propagating.
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.google.maps.android.compose.CameraPositionState
import com.syrovex.mapper.data.network.dto.ZonePartDTO
import com.syrovex.mapper.data.repository.ZoneRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspending function to load zone data from repository.
 * UI state is updated on the Main dispatcher.
 */
internal suspend fun loadZoneData(
    repository: ZoneRepository,
    projectId: Int,
    zoneId: Int,
    allPointsState: MutableState<List<MapPointFeature>>,
    allLinesState: MutableState<List<MapMultiLineFeature>>,
    pointsState: MutableState<List<MapPointFeature>>,
    linesState: MutableState<List<MapMultiLineFeature>>,
    partMapState: MutableState<Map<Int, ZonePartDTO>>,
    isLoading: MutableState<Boolean>,
    cameraPositionState: CameraPositionState,
    errorText: MutableState<String?>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    // One try covers all three steps, so a failure at any step skips applyZoneData and leaves the
    // earlier feature state untouched.
    try {
        // Refresh zone data
        repository.refreshZoneData(projectId, zoneId)
        
        // Now get the zone parts
        val allParts = repository.getZonePartsDTO(projectId, zoneId)

        // Parse points and lines, including icons
        val (points, lines) = parseFeaturesFromZonePartsOptimized(allParts, includeIcons = true)
        
        // Update UI on Main dispatcher
        withContext(Dispatchers.Main) {
            // All state writes happen in this single Main block, after parsing has finished.
            applyZoneData(
                allPointsState, points,
                allLinesState, lines,
                pointsState, linesState,
                partMapState, allParts,
                isLoading,
                cameraPositionState
            )
        }
    } catch (e: Exception) {
        // showLoadError writes isLoading and errorText, so it also runs on Main.
        withContext(Dispatchers.Main) {
            showLoadError(
                isLoading = isLoading,
                errorText = errorText,
                e = e,
                scope = scope,
                snackbarHostState = snackbarHostState
            )
        }
    }
}
