/*
 * Pairs a feature's id and non-null label with its point-or-line type.
 */
package com.syrovex.mapper.ui.zone

data class SearchableFeature(
    val id: Int,
    val label: String,
    val type: FeatureType
)
