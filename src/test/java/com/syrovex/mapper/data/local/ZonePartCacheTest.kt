/*
 * Runs zone parts through an in-memory Room database: DTOs become entities, replaceZoneData stores
 * them, and the viewport, zone, status and count queries read them back as map features or DTOs. A
 * second test checks the entity's bounding box, detail levels and untouched geometry without the
 * database.
 */
package com.syrovex.mapper.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import com.syrovex.mapper.data.local.entities.ZonePartEntity
import com.syrovex.mapper.data.network.dto.ZonePartDTO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZonePartCacheTest {
    /**
     * JUnit builds a new instance for each test, so every test gets an empty database, and close()
     * releases it afterwards.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
    private val dao = db.zonePartDao()

    /**
     * Builds a GeoJSON-shaped DTO whose geometry is a map of type and coordinates, each position
     * given as [lng, lat].
     */
    private fun part(id: Int, type: String, coordinates: Any, status: String = "planned") =
        ZonePartDTO(id, name = "P$id", geometry = mapOf("type" to type, "coordinates" to coordinates), status = status)

    // 13 points zigzagging 0.003 degrees: gone at low detail (0.01), kept at medium (0.002)
    private val longLine = (0..12).map { listOf(2.0 + it * 0.005, 48.0 + if (it % 2 == 1) 0.003 else 0.0) }
    /**
     * The three parts are a point near lat 48.001, the zigzag line, and a damaged MultiLineString
     * whose latitudes run from 48.01 to 48.04.
     */
    private val parts = listOf(
        part(1, "Point", listOf(2.01, 48.001)),
        part(2, "LineString", longLine),
        part(3, "MultiLineString", listOf(listOf(listOf(2.02, 48.01), listOf(2.03, 48.02)), listOf(listOf(2.05, 48.03), listOf(2.06, 48.04))), "damaged")
    )

    @After
    fun close() = db.close()

    @Test
    fun partsGoThroughTheCacheAndItsQueries() = runBlocking {
        // All parts go to project 1, zone 7. As the coordinates show, the bounds passed below are
        // minLat, maxLat, minLng, maxLng.
        dao.replaceZoneData(7, parts.map { it.toEntity(projectId = 1, zoneId = 7) })
        fun ids(list: List<ZonePartEntity>) = list.map { it.id }.toSet()

        // Points have two queries: one takes bounds alone, the other takes zone, bounds, statuses
        // and a limit of 10. Only part 1 is a point, and a box at 47.0..47.5 misses it.
        assertEquals(setOf(1), ids(dao.getPointsInViewport(47.9, 48.1, 1.9, 2.1)))
        assertEquals(setOf(1), ids(dao.getPointsInViewport(7, 47.9, 48.1, 1.9, 2.1, listOf("planned"), 10)))
        assertEquals(emptySet<Int>(), ids(dao.getPointsInViewport(47.0, 47.5, 1.9, 2.1)))
        // Line queries return both LineString and MultiLineString parts, and the damaged filter
        // leaves only part 3.
        assertEquals(setOf(2, 3), ids(dao.getLinesInViewportBounded(7, 47.9, 48.1, 1.9, 2.1, 10)))
        assertEquals(setOf(3), ids(dao.getLinesInViewportBounded(7, 47.9, 48.1, 1.9, 2.1, listOf("damaged"), 10)))
        assertEquals(emptySet<Int>(), ids(dao.getLinesInViewportBounded(7, 47.0, 47.5, 1.9, 2.1, 10)))
        assertEquals(setOf(2, 3), ids(dao.getLinesForZone(7)))
        assertEquals(setOf(2), ids(dao.getLinesForZone(7, listOf("planned"))))
        assertEquals(3, dao.getCountForZone(7))

        // GeoJSON is [lng, lat]
        assertEquals(LatLng(48.001, 2.01), dao.getPartById(1)!!.toMapPointFeature()!!.latLng)
        assertEquals(parts[2].geometry, dao.getPartById(3)!!.toDTO().geometry)
        val line = dao.getPartById(2)!!
        // High keeps all 13 points and low keeps fewer than med. Every level keeps the line's
        // first and last point.
        val low = line.toMapLineFeature("low")!!.paths.single()
        val high = line.toMapLineFeature("high")!!.paths.single()
        assertEquals(13, high.size)
        assertTrue(low.size < line.toMapLineFeature("med")!!.paths.single().size)
        assertEquals(listOf(high.first(), high.last()), listOf(low.first(), low.last()))

        // Replacing drops the parts that the new list lacks
        dao.replaceZoneData(7, listOf(line))
        assertEquals(listOf(line), dao.getAllForZone(7))
    }

    @Test
    fun geometryRulesOfTheEntity() {
        // A MultiLineString's box spans all its lines
        val multi = parts[2].toEntity(1, 7)
        // The expected box takes its extremes over both lines of the MultiLineString, not only the
        // first line.
        assertEquals(listOf(48.01, 48.04, 2.02, 2.06), listOf(multi.minLat, multi.maxLat, multi.minLng, multi.maxLng))
        // Lines of ten points or fewer are the same at every level
        val short = part(4, "LineString", longLine.take(10)).toEntity(1, 7)
        assertEquals(setOf(short.geometryJsonHigh), setOf(short.geometryJsonLow, short.geometryJsonMed))
        // Other geometry is kept as it came, with no box and no map feature
        val polygon = part(5, "Polygon", listOf(listOf(listOf(2.0, 48.0), listOf(2.1, 48.0), listOf(2.0, 48.1))))
        val entity = polygon.toEntity(1, 7)
        assertNull(entity.minLat)
        assertNull(entity.toMapLineFeature())
        assertEquals(polygon.geometry, entity.toDTO().geometry)
    }
}
