/*
 * Publishes freshly loaded zone features and parts into Compose state, clears the loading flag,
 * then fits the camera to the same features.
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.runtime.MutableState

import com.google.maps.android.compose.CameraPositionState
import com.syrovex.mapper.data.network.dto.ZonePartDTO

internal suspend fun applyZoneData(
    allPointsState: MutableState<List<MapPointFeature>>?,
    pointFeatures: List<MapPointFeature>,
    allLinesState: MutableState<List<MapMultiLineFeature>>?,
    lineFeatures: List<MapMultiLineFeature>,
    points: MutableState<List<MapPointFeature>>,
    lines: MutableState<List<MapMultiLineFeature>>,
    partMap: MutableState<Map<Int, ZonePartDTO>>,
    allData: List<ZonePartDTO>,
    isLoading: MutableState<Boolean>,
    cameraPositionState: CameraPositionState
) {
    // The optional full-list holders are written only when supplied; a null holder skips its
    // assignment.
    allPointsState?.value = pointFeatures
    allLinesState?.value = lineFeatures

    points.value = pointFeatures
    lines.value = lineFeatures
    // Keyed by part id; if two parts share an id, the later one wins.
    partMap.value = allData.associateBy { it.id }

    isLoading.value = false
    fitCameraToData(cameraPositionState, pointFeatures, lineFeatures)
}
