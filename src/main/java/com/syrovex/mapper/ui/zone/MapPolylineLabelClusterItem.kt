package com.syrovex.mapper.ui.zone

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

/**
 * label is non-null, so getTitle needs no fallback; snippet is always null.
 */
data class MapPolylineLabelClusterItem(
    val id: Int,
    val label: String,
    val rotation: Float,
    private val latLng: LatLng
) : ClusterItem {
    override fun getPosition(): LatLng = latLng
    override fun getTitle(): String = label
    override fun getSnippet(): String? = null
    // No z-index of the item's own: the renderer places it
    override fun getZIndex(): Float? = null
}
