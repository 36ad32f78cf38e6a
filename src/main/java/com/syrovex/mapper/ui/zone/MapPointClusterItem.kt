/*
 * Wraps a feature's id, label, status and position as an item the map clustering library can
 * place, title and snippet.
 */
package com.syrovex.mapper.ui.zone

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

data class MapPointClusterItem(
    val id: Int,
    val label: String?,
    val status: String,
    private val latLng: LatLng,
    val isPolylineLabel: Boolean = false,
    val rotation: Float = 0f
) : ClusterItem {
    override fun getPosition(): LatLng = latLng
    /**
     * A null label falls back to the id, so id 7 gives "Point 7".
     */
    override fun getTitle(): String = label ?: "Point $id"
    override fun getSnippet(): String? = status
    // No z-index of the item's own: the renderer places it
    override fun getZIndex(): Float? = null
}
