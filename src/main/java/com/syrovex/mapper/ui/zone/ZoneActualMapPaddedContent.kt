/*
 * Passes the zone map's ids, shared feature lists, search-modal flag and camera state unchanged to
 * ZoneActualMapContentWrapper, adding only a modifier that fills the space left after the given
 * padding.
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.google.maps.android.compose.CameraPositionState

/**
 * Map content wrapper filling the area inside the given padding.
 */
@Composable
internal fun ZoneActualMapPaddedContent(
    projectId: Int,
    zoneId: Int,
    showSearchModal: MutableState<Boolean>,
    pointsState: MutableState<List<MapPointFeature>>,
    linesState: MutableState<List<MapMultiLineFeature>>,
    allPointsState: MutableState<List<MapPointFeature>>,
    allLinesState: MutableState<List<MapMultiLineFeature>>,
    cameraPositionState: CameraPositionState,
    padding: PaddingValues,
) {
    // fillMaxSize comes before padding, so the map takes the whole slot and the padding insets its
    // content; the MutableState holders are passed by reference, so any writes the wrapper makes
    // reach the caller's state.
    ZoneActualMapContentWrapper(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        projectId = projectId,
        zoneId = zoneId,
        showSearchModal = showSearchModal,
        pointsState = pointsState,
        linesState = linesState,
        allPointsState = allPointsState,
        allLinesState = allLinesState,
        cameraPositionState = cameraPositionState
    )
}
