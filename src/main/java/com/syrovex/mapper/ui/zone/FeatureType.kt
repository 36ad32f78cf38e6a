/*
 * Tells point features apart from line features, such as in search entries.
 */
package com.syrovex.mapper.ui.zone

enum class FeatureType { MANHOLE_POINT, CULVERT_POLYLINE }
