/*
 * Turns zone parts from the network into map features by way of the cache's entity form. Each part
 * becomes one entity and is offered to both converters: a part that yields neither is dropped, and
 * one that yields both appears in both lists, in input order.
 */
package com.syrovex.mapper.ui.zone

import com.syrovex.mapper.data.local.toEntity
import com.syrovex.mapper.data.local.toMapLineFeature
import com.syrovex.mapper.data.local.toMapPointFeature
import com.syrovex.mapper.data.network.dto.ZonePartDTO

/**
 * Points and lines of the zone parts, by the cache's own geometry rules (full detail). The
 * markers' icons are drawn from each feature's status, so includeIcons needs nothing more here.
 */
internal fun parseFeaturesFromZonePartsOptimized(
    parts: List<ZonePartDTO>,
    includeIcons: Boolean
): Pair<List<MapPointFeature>, List<MapMultiLineFeature>> {
    // The ids only tag the entity, which is not stored.
    val entities = parts.map { it.toEntity(projectId = 0, zoneId = 0) }
    return entities.mapNotNull { it.toMapPointFeature() } to entities.mapNotNull { it.toMapLineFeature() }
}
