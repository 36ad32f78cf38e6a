/*
 * Converts zone parts between the network DTO, the local entity and the map features. toEntity
 * reads the raw geometry map, works out a lng/lat bounding box and, for line geometries, stores
 * three GeoJSON strings at low, medium and high detail, made by Ramer-Douglas-Peucker
 * simplification. toDTO parses the high-detail string back into a plain object. toMapPointFeature
 * and toMapLineFeature build map features from a stored entity, and the line version parses
 * whichever detail string the caller asks for. One shared Moshi instance does all JSON reading and
 * writing.
 */
package com.syrovex.mapper.data.local

import com.google.android.gms.maps.model.LatLng
import com.syrovex.mapper.data.local.entities.ZonePartEntity
import com.syrovex.mapper.data.network.dto.ZonePartDTO
import com.syrovex.mapper.ui.zone.MapMultiLineFeature
import com.syrovex.mapper.ui.zone.MapPointFeature
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlin.math.sqrt

/**
 * Shared by every converter here; adapter(Any::class.java) reads JSON objects as Maps, arrays as
 * Lists and numbers as Doubles, which is why the parsing code casts to List<*> and Number.
 */
private val moshi = Moshi.Builder()
    .add(KotlinJsonAdapterFactory())
    .build()

/**
 * GeoJSON coordinates are read as [lng, lat]. Only Point sets lat/lng, and its bounds are the point
 * itself; LineString and MultiLineString set bounds from their coordinates; every other type
 * leaves them null.
 */
fun ZonePartDTO.toEntity(projectId: Int, zoneId: Int): ZonePartEntity {
    // If geometry is not a Map, the type becomes "Unknown" and the fallback branch serializes
    // geometry unchanged.
    val geomMap = geometry as? Map<*, *>
    val geomType = geomMap?.get("type") as? String ?: "Unknown"
    val coords = geomMap?.get("coordinates")

    var pLat: Double? = null
    var pLng: Double? = null
    var geoJsonHigh = "{}"
    var geoJsonMedium: String
    var geoJsonLow: String

    var minLat: Double? = null
    var maxLat: Double? = null
    var minLng: Double? = null
    var maxLng: Double? = null

    // The type checks ignore case, so "point" or "LINESTRING" also match.
    if (geomType.equals("Point", true)) {
        val ptList = coords as? List<*>
        pLng = (ptList?.getOrNull(0) as? Number)?.toDouble()
        pLat = (ptList?.getOrNull(1) as? Number)?.toDouble()
        minLat = pLat
        maxLat = pLat
        minLng = pLng
        maxLng = pLng
        // For points, low/med/high are just the point itself
        geoJsonHigh = "{\"type\":\"Point\",\"coordinates\":[$pLng,$pLat]}"
        geoJsonMedium = geoJsonHigh
        geoJsonLow = geoJsonHigh
    } else if (geomType.equals("LineString", true)) {
        val lineCoords = coords as? List<*>
        // Calculate bounds
        val bounds = calculateBounds(lineCoords)
        minLat = bounds?.first
        maxLat = bounds?.second
        minLng = bounds?.third
        maxLng = bounds?.fourth

        val originalPoints = parseCoordinatesToLatLng(lineCoords)
        
        // Lines of 10 points or fewer are stored once and shared by all three detail levels.
        if (originalPoints.size > 10) {
            // Generate low and medium resolution versions
            val lowPoints = simplifyCoordinates(originalPoints, 0.01)
            val medPoints = simplifyCoordinates(originalPoints, 0.002)
            
            geoJsonLow = serializeGeometry(geomType, lowPoints)
            geoJsonMedium = serializeGeometry(geomType, medPoints)
            geoJsonHigh = serializeGeometry(geomType, originalPoints)
        } else {
            geoJsonHigh = serializeGeometry(geomType, originalPoints)
            geoJsonMedium = geoJsonHigh
            geoJsonLow = geoJsonHigh
        }
    } else if (geomType.equals("MultiLineString", true)) {
        val multiLineCoords = coords as? List<*>
        
        // Holds one entry per line, with null for a line that has no valid point; those nulls are
        // skipped when the bounds are combined below.
        val allBounds = mutableListOf<Quadruple<Double, Double, Double, Double>?>()
        val allLinesHigh = mutableListOf<List<LatLng>>()
        val allLinesMed = mutableListOf<List<LatLng>>()
        val allLinesLow = mutableListOf<List<LatLng>>()
        // Becomes true if any line has more than 10 points; short lines still go unchanged into
        // the low and medium lists, so all three lists keep the same number of lines.
        var needsSimplification = false

        multiLineCoords?.forEach { lineObj ->
            allBounds.add(calculateBounds(lineObj as? List<*>))
            val originalPoints = parseCoordinatesToLatLng(lineObj as? List<*>)
            allLinesHigh.add(originalPoints)

            if (originalPoints.size > 10) {
                needsSimplification = true
                allLinesLow.add(simplifyCoordinates(originalPoints, 0.01))
                allLinesMed.add(simplifyCoordinates(originalPoints, 0.002))
            } else {
                allLinesLow.add(originalPoints)
                allLinesMed.add(originalPoints)
            }
        }
        
        // Aggregate bounds
        if (allBounds.isNotEmpty()) {
            // Takes the outer edges of the per-line boxes; for example, lat ranges [1, 2] and [0,
            // 3] give minLat 0 and maxLat 3, and if every box is null the result is null.
            minLat = allBounds.mapNotNull { it?.first }.minOrNull()
            maxLat = allBounds.mapNotNull { it?.second }.maxOrNull()
            minLng = allBounds.mapNotNull { it?.third }.minOrNull()
            maxLng = allBounds.mapNotNull { it?.fourth }.maxOrNull()
        }

        if (needsSimplification) {
            geoJsonLow = serializeGeometry(geomType, allLinesLow)
            geoJsonMedium = serializeGeometry(geomType, allLinesMed)
            geoJsonHigh = serializeGeometry(geomType, allLinesHigh)
        } else {
            geoJsonHigh = serializeGeometry(geomType, allLinesHigh)
            geoJsonMedium = geoJsonHigh
            geoJsonLow = geoJsonHigh
        }
    } else {
        // Fallback for Polygons or others
        geoJsonHigh = try {
            moshi.adapter(Any::class.java).toJson(geometry)
        } catch (e: Exception) {
            "{}"
        }
        geoJsonMedium = geoJsonHigh
        geoJsonLow = geoJsonHigh
    }

    // Properties that fail to serialize are stored as null, not as an empty object.
    val propsJson = try {
        moshi.adapter(Any::class.java).toJson(properties)
    } catch (e: Exception) {
        null
    }

    return ZonePartEntity(
        id = this.id,
        zoneId = zoneId,
        projectId = projectId,
        name = this.name,
        status = this.status ?: "unknown",
        lat = pLat,
        lng = pLng,
        geometryType = geomType,
        geometryJsonLow = geoJsonLow,
        geometryJsonMed = geoJsonMedium,
        geometryJsonHigh = geoJsonHigh,
        propertiesJson = propsJson,
        minLat = minLat,
        maxLat = maxLat,
        minLng = minLng,
        maxLng = maxLng
    )
}

/**
 * Returns (minLat, maxLat, minLng, maxLng), reading each item as [lng, lat] and skipping items
 * without two numbers; if no item is valid, minLat stays at its MAX_VALUE start and null is
 * returned.
 */
private fun calculateBounds(coords: List<*>?): Quadruple<Double, Double, Double, Double>? {
    if (coords.isNullOrEmpty()) return null
    var minLat = Double.MAX_VALUE
    var maxLat = -Double.MAX_VALUE
    var minLng = Double.MAX_VALUE
    var maxLng = -Double.MAX_VALUE

    coords.forEach { coordObj ->
        val pt = coordObj as? List<*>
        val lng = (pt?.getOrNull(0) as? Number)?.toDouble()
        val lat = (pt?.getOrNull(1) as? Number)?.toDouble()
        
        if (lng != null && lat != null) {
            minLat = minOf(minLat, lat)
            maxLat = maxOf(maxLat, lat)
            minLng = minOf(minLng, lng)
            maxLng = maxOf(maxLng, lng)
        }
    }
    
    return if (minLat != Double.MAX_VALUE) Quadruple(minLat, maxLat, minLng, maxLng) else null
}

fun ZonePartEntity.toDTO(): ZonePartDTO {
    val adapter = moshi.adapter(Any::class.java)
    // Only the high-detail string goes back into the DTO; if it fails to parse, geometry is null.
    val geomObj = try { adapter.fromJson(geometryJsonHigh) } catch (e: Exception) { null }
    val propsObj = try { propertiesJson?.let { adapter.fromJson(it) } } catch (e: Exception) { null }
    return ZonePartDTO(
        id = this.id,
        name = this.name,
        geometry = geomObj,
        properties = propsObj,
        status = this.status
    )
}

/**
 * Only entities with both lat and lng become point features; in toEntity only the Point branch
 * sets them.
 */
fun ZonePartEntity.toMapPointFeature(): MapPointFeature? {
    if (lat != null && lng != null) {
        return MapPointFeature(
            id = id,
            label = name,
            status = status,
            latLng = LatLng(lat, lng)
        )
    }
    return null
}

fun ZonePartEntity.toMapLineFeature(detailLevel: String = "high"): MapMultiLineFeature? {
    // Unlike toEntity, this check matches the type names exactly, including case.
    if (geometryType !in listOf("LineString", "MultiLineString")) return null
    
    // Select the appropriate resolution based on request
    val selectedJson = when (detailLevel) {
        "low" -> geometryJsonLow
        "med" -> geometryJsonMed
        else -> geometryJsonHigh
    }

    val adapter = moshi.adapter(Any::class.java)
    // Returns null when the stored JSON cannot be parsed or is not a JSON object.
    val rawMap = try {
        adapter.fromJson(selectedJson) as? Map<*, *>
    } catch (e: Exception) {
        null
    } ?: return null

    val coordinatesObj = rawMap["coordinates"] ?: return null
    val paths = mutableListOf<List<LatLng>>()

    when (geometryType) {
        "LineString" -> {
            val lineCoords = coordinatesObj as? List<*>
            // Stored pairs are [lng, lat], so they are swapped into LatLng(lat, lng); invalid
            // items are dropped and empty paths are left out.
            val path = lineCoords?.mapNotNull {
                val pt = it as? List<*>
                val lng = (pt?.getOrNull(0) as? Number)?.toDouble()
                val lat = (pt?.getOrNull(1) as? Number)?.toDouble()
                if (lat != null && lng != null) LatLng(lat, lng) else null
            } ?: emptyList()
            if (path.isNotEmpty()) paths.add(path)
        }
        "MultiLineString" -> {
            val multiCoords = coordinatesObj as? List<*>
            multiCoords?.forEach { lineObj ->
                val lineCoords = lineObj as? List<*>
                val path = lineCoords?.mapNotNull {
                    val pt = it as? List<*>
                    val lng = (pt?.getOrNull(0) as? Number)?.toDouble()
                    val lat = (pt?.getOrNull(1) as? Number)?.toDouble()
                    if (lat != null && lng != null) LatLng(lat, lng) else null
                } ?: emptyList()
                if (path.isNotEmpty()) paths.add(path)
            }
        }
    }

    // Returns null rather than a feature with no paths.
    if (paths.isEmpty()) return null

    return MapMultiLineFeature(
        id = id,
        label = name,
        status = status,
        paths = paths
    )
}

// --- Helper functions for RDP Simplification ---

private fun parseCoordinatesToLatLng(coords: List<*>?): List<LatLng> {
    // Reads [lng, lat] pairs into LatLng and drops any item that lacks two numbers.
    if (coords == null) return emptyList()
    return coords.mapNotNull {
        val pt = it as? List<*>
        val lng = (pt?.getOrNull(0) as? Number)?.toDouble()
        val lat = (pt?.getOrNull(1) as? Number)?.toDouble()
        if (lat != null && lng != null) LatLng(lat, lng) else null
    }
}

/**
 * Recursive Ramer-Douglas-Peucker: it finds the interior point farthest from the first-to-last
 * segment, splits there if that distance exceeds the tolerance, and otherwise keeps only the
 * endpoints. Example with lng/lat points (0,0), (1,0.005), (2,0): the middle point is 0.005 away,
 * so tolerance 0.002 keeps it and 0.01 drops it.
 */
private fun simplifyCoordinates(points: List<LatLng>, tolerance: Double): List<LatLng> {
    if (points.size <= 2) return points

    var maxDistance = 0.0
    var index = 0
    val firstPoint = points.first()
    val lastPoint = points.last()

    // If no interior point is farther than 0.0, such as when all points lie on the segment, index
    // stays 0 and the else branch keeps only the endpoints.
    for (i in 1 until points.size - 1) {
        val distance = perpendicularDistance(points[i], firstPoint, lastPoint)
        if (distance > maxDistance) {
            index = i
            maxDistance = distance
        }
    }

    return if (maxDistance > tolerance) {
        // index lies between 1 and size-2, so both halves are shorter than the input and the
        // recursion ends; both halves include the split point.
        val part1 = simplifyCoordinates(points.subList(0, index + 1), tolerance)
        val part2 = simplifyCoordinates(points.subList(index, points.size), tolerance)
        // Combine but remove duplicate middle point
        part1.dropLast(1) + part2
    } else {
        listOf(firstPoint, lastPoint)
    }
}

/**
 * Measures the distance from a point to the segment, not to the infinite line, treating longitude
 * as x and latitude as y in plain degrees with no scaling for the earth's curvature.
 */
private fun perpendicularDistance(point: LatLng, lineStart: LatLng, lineEnd: LatLng): Double {
    val x = point.longitude
    val y = point.latitude
    val x1 = lineStart.longitude
    val y1 = lineStart.latitude
    val x2 = lineEnd.longitude
    val y2 = lineEnd.latitude

    val dx = x2 - x1
    val dy = y2 - y1

    // A zero-length segment, for example a line whose first and last points are equal, would
    // divide by zero below, so the straight-line distance to the start is used.
    if (dx == 0.0 && dy == 0.0) {
        return sqrt((x - x1) * (x - x1) + (y - y1) * (y - y1))
    }

    // t is the projection of the point onto the segment, clamped below to the nearest endpoint;
    // for point (1,0.005) on segment (0,0)-(2,0), t = 2/4 = 0.5, the closest point is (1,0), and
    // the distance is 0.005.
    val t = ((x - x1) * dx + (y - y1) * dy) / (dx * dx + dy * dy)
    val closestX: Double
    val closestY: Double

    if (t < 0) {
        closestX = x1
        closestY = y1
    } else if (t > 1) {
        closestX = x2
        closestY = y2
    } else {
        closestX = x1 + t * dx
        closestY = y1 + t * dy
    }

    val distX = x - closestX
    val distY = y - closestY
    return sqrt(distX * distX + distY * distY)
}

/**
 * Writes LatLng lists back as [lng, lat] pairs. The casts are unchecked, so a LineString needs
 * List<LatLng> and a MultiLineString needs List<List<LatLng>>; other types pass coordinates
 * through unchanged. A serialization error returns "{}".
 */
private fun serializeGeometry(type: String, coordinates: Any?): String {
    val geom = when (type) {
        "LineString" -> {
            val coords = (coordinates as List<LatLng>).map { listOf(it.longitude, it.latitude) }
            mapOf("type" to type, "coordinates" to coords)
        }
        "MultiLineString" -> {
            val multiCoords = (coordinates as List<List<LatLng>>).map { line ->
                line.map { listOf(it.longitude, it.latitude) }
            }
            mapOf("type" to type, "coordinates" to multiCoords)
        }
        else -> mapOf("type" to type, "coordinates" to coordinates)
    }
    return try {
        moshi.adapter(Any::class.java).toJson(geom)
    } catch (e: Exception) { "{}" }
}
