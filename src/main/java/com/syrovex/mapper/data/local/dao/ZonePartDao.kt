/*
 * Room data access for the zone_parts table. It reads a zone's parts, filtered by geometry type,
 * status and a lat/lng box, and writes them with replace-on-id inserts or whole-zone deletes. The
 * viewport queries test each row's stored bounds for overlap with the box. replaceZoneData pairs
 * deleteZone with insertAll in one transaction, so a zone's parts are swapped at once.
 */
package com.syrovex.mapper.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.syrovex.mapper.data.local.entities.ZonePartEntity

@Dao
interface ZonePartDao {
    /**
     * Returns parts of every geometry type in the zone; an unknown zoneId gives an empty list.
     */
    @Query("SELECT * FROM zone_parts WHERE zone_id = :zoneId")
    suspend fun getAllForZone(zoneId: Int): List<ZonePartEntity>

    /**
     * REPLACE overwrites any row with the same id, even one that belonged to another zone.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(part: ZonePartEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(parts: List<ZonePartEntity>)

    @Query("DELETE FROM zone_parts WHERE zone_id = :zoneId")
    suspend fun deleteZone(zoneId: Int)

    @Query("DELETE FROM zone_parts")
    suspend fun clearAll()

    /**
     * Only line parts are returned; an empty statuses list matches no rows, since SQLite treats IN
     * () as false.
     */
    @Query("SELECT * FROM zone_parts WHERE zone_id = :zoneId AND geometry_type IN ('LineString','MultiLineString') AND status IN (:statuses)")
    suspend fun getLinesForZone(zoneId: Int, statuses: List<String>): List<ZonePartEntity>

    @Query("SELECT * FROM zone_parts WHERE zone_id = :zoneId AND geometry_type IN ('LineString','MultiLineString')")
    suspend fun getLinesForZone(zoneId: Int): List<ZonePartEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM zone_parts WHERE id = :partId LIMIT 1")
    suspend fun getPartById(partId: Int): ZonePartEntity?

    @Query("SELECT * FROM zone_parts WHERE geometry_type = 'Point' AND min_lat <= :maxLat AND max_lat >= :minLat AND min_lng <= :maxLng AND max_lng >= :minLng")
    suspend fun getPointsInViewport(minLat: Double, maxLat: Double, minLng: Double, maxLng: Double): List<ZonePartEntity>

    /**
     * A row matches when its box overlaps the viewport: a part spanning lat 10..12 against a
     * viewport of 11..15 passes (10 <= 15 and 12 >= 11). Rows with null bounds never match,
     * because a comparison with NULL is not true.
     */
    @Query("""
        SELECT * FROM zone_parts
        WHERE zone_id = :zoneId
        AND geometry_type IN ('LineString','MultiLineString')
        AND status IN (:statuses)
        AND min_lat <= :maxLat
        AND max_lat >= :minLat
        AND min_lng <= :maxLng
        AND max_lng >= :minLng
        LIMIT :limit
    """)
    /**
     * There is no ORDER BY, so SQLite decides which of the matching rows fill the limit.
     */
    suspend fun getLinesInViewportBounded(
        zoneId: Int,
        minLat: Double,
        maxLat: Double,
        minLng: Double,
        maxLng: Double,
        statuses: List<String>,
        limit: Int
    ): List<ZonePartEntity>

    // The same box and limit with no status filter.
    @Query("""
        SELECT * FROM zone_parts
        WHERE zone_id = :zoneId
        AND geometry_type IN ('LineString','MultiLineString')
        AND min_lat <= :maxLat
        AND max_lat >= :minLat
        AND min_lng <= :maxLng
        AND max_lng >= :minLng
        LIMIT :limit
    """)
    suspend fun getLinesInViewportBounded(
        zoneId: Int,
        minLat: Double,
        maxLat: Double,
        minLng: Double,
        maxLng: Double,
        limit: Int
    ): List<ZonePartEntity>

    /**
     * Uses the same overlap test and limit as the line queries, but for Point parts in one zone.
     */
    @Query("""
        SELECT * FROM zone_parts
        WHERE zone_id = :zoneId
        AND geometry_type = 'Point'
        AND status IN (:statuses)
        AND min_lat <= :maxLat
        AND max_lat >= :minLat
        AND min_lng <= :maxLng
        AND max_lng >= :minLng
        LIMIT :limit
    """)
    /**
     * Unlike the other getPointsInViewport overload, which spans all zones with no status filter
     * or limit, this one is scoped to a single zone.
     */
    suspend fun getPointsInViewport(
        zoneId: Int,
        minLat: Double,
        maxLat: Double,
        minLng: Double,
        maxLng: Double,
        statuses: List<String>,
        limit: Int
    ): List<ZonePartEntity>

    // Deletes the zone's parts, then inserts the new ones
    @Transaction
    suspend fun replaceZoneData(zoneId: Int, parts: List<ZonePartEntity>) {
        // This runs inside the @Transaction, so if insertAll fails the delete is rolled back and
        // the old parts remain.
        deleteZone(zoneId)
        // An empty parts list leaves the zone with no rows.
        insertAll(parts)
    }

    /**
     * Counts parts of every geometry type and status.
     */
    @Query("SELECT COUNT(*) FROM zone_parts WHERE zone_id = :zoneId")
    suspend fun getCountForZone(zoneId: Int): Int
}
