/*
 * Builds the app's single Room database, which holds chat items and last-seen markers, and hands
 * out its two DAOs. Calendar and ChatItemType columns pass through the listed converters. Callers
 * should open it only through getInstance so that all of them share one instance.
 */
package com.zenvevo.mobile.db.room

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.zenvevo.AVTMobile.App
import com.zenvevo.mobile.db.room.dao.ChatItemDao
import com.zenvevo.mobile.db.room.dao.LastSeenMessageDao
import com.zenvevo.mobile.db.room.typeConverter.CalendarConverter
import com.zenvevo.mobile.db.room.typeConverter.ChatItemTypeConverter
import com.zenvevo.mobile.model.ChatItem
import com.zenvevo.mobile.model.LastSeenMessage

@Database(
    entities = [ChatItem::class, LastSeenMessage::class],
    version = 3,
    exportSchema = false
)
@TypeConverters(CalendarConverter::class, ChatItemTypeConverter::class)
abstract class BlueeDatabase : RoomDatabase() {
    abstract fun chatItemDao(): ChatItemDao
    abstract fun lastSeenMessageDao(): LastSeenMessageDao

    companion object {
        private const val DATABASE_NAME = "bluee_database"

        /**
         * This is volatile so that a thread sees an instance published by another thread without
         * entering the lock.
         */
        @Volatile private var instance: BlueeDatabase? = null

        /**
         * Any schema version change that has no migration wipes and recreates the tables.
         * Main-thread queries are allowed so the Sync DAO methods can run there.
         */
        fun getInstance(): BlueeDatabase =
            instance ?: synchronized(this) {
                // This is checked again inside the lock so that two threads racing past the first
                // check don't both build a database.
                instance
                    ?: Room.databaseBuilder(
                        App.getInstance(),
                        BlueeDatabase::class.java,
                        DATABASE_NAME
                    )
                        .fallbackToDestructiveMigration()
                        .allowMainThreadQueries()
                        .build()
                        .also { instance = it }
            }
    }

}
