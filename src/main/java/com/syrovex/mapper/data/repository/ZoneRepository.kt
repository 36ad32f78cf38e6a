package com.syrovex.mapper.data.repository

import android.content.Context
import android.util.Log
import com.google.android.gms.maps.model.LatLngBounds
import com.syrovex.mapper.core.Result
import com.syrovex.mapper.data.local.toDTO
import com.syrovex.mapper.data.local.toEntity
import com.syrovex.mapper.data.local.toMapLineFeature
import com.syrovex.mapper.data.local.toMapPointFeature
import com.syrovex.mapper.data.mapper.toDomain
import com.syrovex.mapper.data.network.ApiClient
import com.syrovex.mapper.data.network.dto.ZonePartDTO
import com.syrovex.mapper.domain.model.Zone
import com.syrovex.mapper.ui.zone.MapMultiLineFeature
import com.syrovex.mapper.ui.zone.MapPointFeature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * File-private, so each file can declare its own TAG without a clash.
 */
private const val TAG = "ZoneRepository"

/**
 * Zone Repository - Fetches zone data from the API.
 * Returns zone metadata and handles spatial querying of zone parts.
 */
class ZoneRepository(private val context: Context) {

    private val apiService = ApiClient.getService(context)
    private val database = com.syrovex.mapper.data.local.AppDatabase.getInstance(context)
    private val zonePartDao = database.zonePartDao()

    /**
     * Gets all zones for a project.
     */
    suspend fun getZones(projectId: Int, forceRefresh: Boolean = false): Result<List<Zone>> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getZones(projectId)
            // A null success flag counts as failure, and success with null data is also an error.
            if (response.success == true && response.data != null) {
                Result.Success(response.data.toDomain())
            } else {
                Result.Error(Exception(response.message ?: "Failed to fetch zones"))
            }
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    /**
     * Gets the points in the viewport from the local Room database,
     * fetching the zone from the API when nothing is cached.
     */
    suspend fun getPointsInViewport(projectId: Int, zoneId: Int, bounds: LatLngBounds): List<MapPointFeature> = withContext(Dispatchers.IO) {
        val minLat = bounds.southwest.latitude
        val maxLat = bounds.northeast.latitude
        val minLng = bounds.southwest.longitude
        val maxLng = bounds.northeast.longitude

        Log.d(TAG, "Querying points in viewport: lat[$minLat, $maxLat], lng[$minLng, $maxLng]")

        // Try to get from local cache first
        val cachedPoints = zonePartDao.getPointsInViewport(minLat, maxLat, minLng, maxLng)

        // The DAO query takes no zone id, so points cached for any zone inside these bounds count
        // as a hit and skip the fetch.
        if (cachedPoints.isNotEmpty()) {
            Log.d(TAG, "Found ${cachedPoints.size} cached points")
            // Entities that convert to null are dropped, so the result can be shorter than the
            // cached count.
            return@withContext cachedPoints.mapNotNull { it.toMapPointFeature() }
        }

        // If no cached data, fetch from API
        Log.d(TAG, "No cached data, fetching from API")
        fetchAndCacheZoneData(projectId, zoneId)

        // Query again after fetching
        val points = zonePartDao.getPointsInViewport(minLat, maxLat, minLng, maxLng)
        // Empty when the fetch failed, since fetch errors are only logged.
        return@withContext points.mapNotNull { it.toMapPointFeature() }
    }

    /**
     * Gets all lines for a zone by querying the local Room database.
     * Returns full features with properties for display and querying.
     * @param detailLevel "low" for <12 zoom, "med" for 12-15 zoom, "high" for >15 zoom
     */
    suspend fun getLinesForZone(projectId: Int, zoneId: Int, detailLevel: String = "med"): List<MapMultiLineFeature> = withContext(Dispatchers.IO) {
        Log.d(TAG, "Querying lines for zone $zoneId (detail=$detailLevel)")

        // Try to get from local cache first
        val cachedLines = zonePartDao.getLinesForZone(zoneId)

        if (cachedLines.isNotEmpty()) {
            Log.d(TAG, "Found ${cachedLines.size} cached lines")

            val lines = cachedLines.mapNotNull { entity ->
                entity.toMapLineFeature(detailLevel)
            }

            return@withContext lines
        }

        // If no cached data, fetch from API
        Log.d(TAG, "No cached lines, fetching from API")
        fetchAndCacheZoneData(projectId, zoneId)

        // Query again after fetching
        val lines = zonePartDao.getLinesForZone(zoneId)
        return@withContext lines.mapNotNull { entity ->
            entity.toMapLineFeature(detailLevel)
        }
    }

    /**
     * Gets ALL lines in viewport with full properties for display and querying.
     * Uses a bounding box filter.
     * @param zoom Map zoom level - limits results at low zoom
     * @param limit Maximum number of lines to return (default 2000)
     */
    suspend fun getLinesInViewport(
        projectId: Int,
        zoneId: Int,
        bounds: LatLngBounds,
        zoom: Float,
        limit: Int = 2000
    ): List<MapMultiLineFeature> = withContext(Dispatchers.IO) {
        val minLat = bounds.southwest.latitude
        val maxLat = bounds.northeast.latitude
        val minLng = bounds.southwest.longitude
        val maxLng = bounds.northeast.longitude

        // Pick the geometry detail level from the zoom
        val detailLevel = when {
            // Below 12 gives low, 12 up to but not including 16 gives med, 16 and above gives
            // high.
            zoom < 12f -> "low"
            zoom < 16f -> "med"
            else -> "high"
        }

        // Limit based on zoom - at very low zoom, limit to fewer lines
        val effectiveLimit = when {
            // toInt truncates, for example a limit of 5 gives 2 here and 4 below.
            zoom < 10f -> (limit * 0.5).toInt()  // 1000 at very low zoom
            zoom < 12f -> (limit * 0.8).toInt()  // 1600 at low zoom
            else -> limit                        // 2000 at higher zoom
        }

        Log.d(TAG, "Querying lines in viewport: lat[$minLat, $maxLat], lng[$minLng, $maxLng], zoom=$zoom, detail=$detailLevel, limit=$effectiveLimit")

        // Get lines using bounding box query with limit
        val cachedLines = zonePartDao.getLinesInViewportBounded(zoneId, minLat, maxLat, minLng, maxLng, effectiveLimit)

        if (cachedLines.isNotEmpty()) {
            Log.d(TAG, "Found ${cachedLines.size} lines in viewport (bounding box filtered, detail=$detailLevel)")

            // Process in smaller chunks to avoid memory spikes
            val lines = ArrayList<MapMultiLineFeature>()
            // Each entity is converted on its own; an OutOfMemoryError skips only that entity and
            // the rest still load.
            cachedLines.chunked(50).forEach { chunk ->
                chunk.forEach { entity ->
                    try {
                        entity.toMapLineFeature(detailLevel)?.let { lines.add(it) }
                    } catch (e: OutOfMemoryError) {
                        Log.e(TAG, "OOM converting entity ${entity.id}, skipping")
                    }
                }
            }

            return@withContext lines
        }

        // If no cached data, fetch from API
        Log.d(TAG, "No cached lines, fetching from API")
        fetchAndCacheZoneData(projectId, zoneId)

        // Query again after fetching
        val lines = zonePartDao.getLinesInViewportBounded(zoneId, minLat, maxLat, minLng, maxLng, effectiveLimit)
        return@withContext lines.mapNotNull { entity ->
            try {
                entity.toMapLineFeature(detailLevel)
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "OOM converting entity ${entity.id}, skipping")
                null
            }
        }
    }

    /**
     * Guards fetchedZones, a plain set that is only read or written while this lock is held.
     */
    private val fetchMutex = kotlinx.coroutines.sync.Mutex()
    /**
     * Holds zones loaded in this repository instance; a zone is added only after all its batches
     * are inserted, so a failed or null-data fetch can be retried.
     */
    private val fetchedZones = mutableSetOf<Int>()

    /**
     * Fetches zone data from API and caches it in the local database.
     * Uses batch processing to avoid memory issues with large datasets.
     * Thread-safe: prevents concurrent fetches of the same zone.
     */
    private suspend fun fetchAndCacheZoneData(projectId: Int, zoneId: Int) {
        fetchMutex.withLock {
            // Check if already fetched
            if (fetchedZones.contains(zoneId)) {
                Log.d(TAG, "Zone $zoneId already fetched, skipping")
                // Non-local return from the inline withLock block; the lock is still released.
                return
            }

            try {
                Log.d(TAG, "Fetching zone data from API: projectId=$projectId, zoneId=$zoneId")

                val response = apiService.getZoneParts(zoneId)

                if (response.success == true) {
                    val dtoList = response.data
                    Log.d(TAG, "API returned ${dtoList?.size ?: 0} zone parts")

                    if (dtoList != null) {
                        // Process in batches to avoid memory issues
                        val batchSize = 200
                        // Ceiling division, for example 450 parts gives (450 + 199) / 200 = 3
                        // batches.
                        val totalBatches = (dtoList.size + batchSize - 1) / batchSize

                        // Delete existing data for this zone
                        zonePartDao.deleteZone(zoneId)

                        // Convert and insert in batches
                        dtoList.chunked(batchSize).forEachIndexed { index, batch ->
                            Log.d(TAG, "Processing chunk ${index + 1}/$totalBatches")

                            val entities = batch.map { dto ->
                                dto.toEntity(projectId, zoneId)
                            }

                            // Insert this batch
                            zonePartDao.insertAll(entities)

                            // Periodic GC every 5 chunks (1000 entities)
                            if (index % 5 == 0) {
                                // Index 0 matches too, so this runs after the first batch and then
                                // after every fifth (indexes 0, 5, 10).
                                System.gc()
                            }
                        }

                        Log.d(TAG, "Cached ${dtoList.size} entities to database in $totalBatches chunks")
                        fetchedZones.add(zoneId)
                    }
                } else {
                    Log.e(TAG, "API error: ${response.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to fetch zone data", e)
            }
        }
    }

    /**
     * Force refresh of zone data from API.
     * Use this when we know the local cache is empty or stale.
     */
    suspend fun refreshZoneData(projectId: Int, zoneId: Int) = withContext(Dispatchers.IO) {
        Log.d(TAG, "Force refreshing zone $zoneId")
        // Forget the earlier fetch so the zone is loaded again
        fetchMutex.withLock { fetchedZones.remove(zoneId) }
        fetchAndCacheZoneData(projectId, zoneId)
    }

    /**
     * Checks if a zone has any cached data.
     */
    suspend fun hasZoneData(zoneId: Int): Boolean = withContext(Dispatchers.IO) {
        // Lines are checked first because that query is already filtered by zone.
        val linesCount = zonePartDao.getLinesForZone(zoneId).size
        if (linesCount > 0) return@withContext true

        // Check points
        val points = zonePartDao.getPointsInViewport(-90.0, 90.0, -180.0, 180.0)
        return@withContext points.any { it.zoneId == zoneId }
    }

    /**
     * Gets the raw zone part DTOs for cases where caller needs the raw data.
     */
    suspend fun getZonePartsDTO(projectId: Int, zoneId: Int): List<ZonePartDTO> = withContext(Dispatchers.IO) {
        val cachedParts = zonePartDao.getAllForZone(zoneId)
        if (cachedParts.isNotEmpty()) {
            return@withContext cachedParts.map { it.toDTO() }
        }

        // This API result is neither cached nor marked as fetched, and exceptions from the call
        // reach the caller.
        val response = apiService.getZoneParts(zoneId)
        if (response.success == true) {
            response.data ?: emptyList()
        } else {
            // Any API failure comes back as an empty list, the same as a zone with no parts.
            emptyList()
        }
    }

}
