/*
 * Defines the Room database for the beacon and network event tables, and lazily builds one shared
 * instance per process through getInstance.
 */
package com.example.ibeaconsample.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.ibeaconsample.data.database.dao.EventDao
import com.example.ibeaconsample.data.database.dao.NetworkEventDao
import com.example.ibeaconsample.data.database.entity.BeaconEventEntity
import com.example.ibeaconsample.data.database.entity.NetworkEventEntity

@Database(
    entities = [BeaconEventEntity::class, NetworkEventEntity::class],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun eventDao(): EventDao

    abstract fun networkEventDao(): NetworkEventDao

    companion object {
        private const val DATABASE_NAME = "ibeacon_database"

        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // The volatile read skips the lock once the database is built; the recheck inside
            // stops two threads that both saw null from building two databases.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // The application context avoids holding an Activity; without a migration, a
                // version change drops and recreates the tables, losing stored events.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DATABASE_NAME
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
