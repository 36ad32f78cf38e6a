/*
 * One row of zone_parts holds a single part of a zone: its status, its geometry type, and the
 * geometry serialized as JSON at low, medium and high detail. The optional min/max lat/lng columns
 * hold the part's bounding box, which ZonePartDao's viewport queries compare against. A row left
 * with the null defaults is never returned by those queries.
 */
package com.syrovex.mapper.data.local.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The caller supplies id rather than having it generated, and REPLACE inserts match on it.
 * updatedAt defaults to the clock time when the object is constructed, not when the row is
 * written.
 */
@Entity(tableName = "zone_parts")
data class ZonePartEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: Int,
    @ColumnInfo(name = "zone_id")
    val zoneId: Int,
    @ColumnInfo(name = "project_id")
    val projectId: Int,
    @ColumnInfo(name = "name")
    val name: String?,
    @ColumnInfo(name = "status")
    val status: String,
    @ColumnInfo(name = "lat")
    val lat: Double?,
    @ColumnInfo(name = "lng")
    val lng: Double?,
    @ColumnInfo(name = "geometry_type")
    val geometryType: String,
    @ColumnInfo(name = "geometry_json_low")
    val geometryJsonLow: String,
    @ColumnInfo(name = "geometry_json_med")
    val geometryJsonMed: String,
    @ColumnInfo(name = "geometry_json_high")
    val geometryJsonHigh: String,
    @ColumnInfo(name = "properties_json")
    val propertiesJson: String?,
    @ColumnInfo(name = "updated_at")
    val updatedAt: Long = System.currentTimeMillis(),
    //  Bounding box columns (precomputed) for fast viewport filtering
    @ColumnInfo(name = "min_lat")
    val minLat: Double? = null,
    @ColumnInfo(name = "max_lat")
    val maxLat: Double? = null,
    @ColumnInfo(name = "min_lng")
    val minLng: Double? = null,
    @ColumnInfo(name = "max_lng")
    val maxLng: Double? = null
)
