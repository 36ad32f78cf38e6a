/*
 * Holds one line feature whose geometry may span several separate coordinate paths.
 */
package com.syrovex.mapper.ui.zone

import com.google.android.gms.maps.model.LatLng

data class MapMultiLineFeature(
    val id: Int,
    val label: String?,
    val status: String,
    val paths: List<List<LatLng>>
)
