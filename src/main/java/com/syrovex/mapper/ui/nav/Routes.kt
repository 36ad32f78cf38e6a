/*
 * Route patterns with placeholders, plus functions that fill them, e.g. zoneMap(3, 7) gives
 * "zoneMap/3/7".
 */
package com.syrovex.mapper.ui.nav

object Routes {
    const val Projects = "projects"
    const val Zones = "zones/{projectId}"
    fun zones(projectId: Int) = "zones/$projectId"
    const val ZoneMap = "zoneMap/{projectId}/{zoneId}"
    fun zoneMap(projectId: Int, zoneId: Int) = "zoneMap/$projectId/$zoneId"
}
