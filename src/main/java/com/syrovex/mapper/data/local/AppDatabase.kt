/*
 * Room database with a single table of zone parts, reached through zonePartDao; getInstance builds
 * it lazily and hands back that same instance for the rest of the process.
 */
package com.syrovex.mapper.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.syrovex.mapper.data.local.dao.ZonePartDao
import com.syrovex.mapper.data.local.entities.ZonePartEntity

/**
 * The local cache of zone parts; one instance per process.
 */
@Database(entities = [ZonePartEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun zonePartDao(): ZonePartDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the database exists, and
         * the second check inside the lock stops two racing threads from each building one; the
         * builder gets the application context, so no activity is kept alive.
         */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "mapper.db")
                    .build()
                    .also { instance = it }
            }
    }
}
