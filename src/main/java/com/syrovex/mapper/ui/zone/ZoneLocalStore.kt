/*
 * Writes a zone's list of ZonePartDTO objects as JSON under the app cache directory and reads it
 * back, using one file per project and zone pair. Both operations build their own Moshi adapter,
 * and every exception becomes either a silent no-op or a null result.
 */
package com.syrovex.mapper.ui.zone

import android.content.Context
import com.syrovex.mapper.data.network.dto.ZonePartDTO
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File

/**
 * Lưu/đọc features của zone theo từng phần (ZonePartDTO) ở local bằng JSON.
 * Cấu trúc file:
 *   cacheDir/zoneParts/p{projectId}_z{zoneId}.json  (List<ZonePartDTO>)
 */
private object ZoneLocalStore {
    private fun cacheDir(context: Context): File {
        val dir = File(context.cacheDir, "zoneParts")
        dir.mkdirs()
        return dir
    }

    /**
     * projectId 3 and zoneId 7 map to p3_z7.json, and saving the same pair again overwrites that
     * file.
     */
    private fun file(context: Context, projectId: Int, zoneId: Int): File {
        return File(cacheDir(context), "p${projectId}_z${zoneId}.json")
    }

    fun saveFeatures(context: Context, projectId: Int, zoneId: Int, parts: List<ZonePartDTO>) {
        try {
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val type = Types.newParameterizedType(List::class.java, ZonePartDTO::class.java)
            val adapter = moshi.adapter<List<ZonePartDTO>>(type)
            file(context, projectId, zoneId).writeText(adapter.toJson(parts))
        } catch (e: Exception) {
            // Ghi thất bại thì bỏ qua
        }
    }

    /**
     * Null covers a missing file, unreadable JSON and a stored JSON null; callers cannot tell
     * these cases apart.
     */
    fun loadFeatures(context: Context, projectId: Int, zoneId: Int): List<ZonePartDTO>? {
        return try {
            val f = file(context, projectId, zoneId)
            if (!f.exists()) return null
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val type = Types.newParameterizedType(List::class.java, ZonePartDTO::class.java)
            val adapter = moshi.adapter<List<ZonePartDTO>>(type)
            adapter.fromJson(f.readText())
        } catch (e: Exception) {
            null
        }
    }
}
