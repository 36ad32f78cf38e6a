/*
 * Holds one point feature with its single map coordinate and status text.
 */
package com.syrovex.mapper.ui.zone

import com.google.android.gms.maps.model.LatLng

data class MapPointFeature(
    val id: Int,
    val label: String?,
    val status: String,
    val latLng: LatLng
)
