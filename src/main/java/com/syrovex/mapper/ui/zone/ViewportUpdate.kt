/*
 * Publishes new viewport results: points keep the first maxPointsLimit in list order, e.g. 1,200
 * with a limit of 500 show 500; a negative limit makes take throw.
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.runtime.MutableState

/**
 * The shown points become at most maxPointsLimit of those read for the viewport, the shown lines
 * all of those read.
 */
internal fun updateViewport(
    viewportPoints: MutableState<List<MapPointFeature>>,
    dbPoints: List<MapPointFeature>,
    maxPointsLimit: Int,
    viewportLines: MutableState<List<MapMultiLineFeature>>,
    dbLines: List<MapMultiLineFeature>
) {
    viewportPoints.value = dbPoints.take(maxPointsLimit)
    viewportLines.value = dbLines
}
