/*
 * Stores last-seen message records and reads them by thread in three ways: blocking, suspending,
 * or as a Flow.
 */
package com.zenvevo.mobile.db.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zenvevo.mobile.model.LastSeenMessage
import kotlinx.coroutines.flow.Flow

@Dao
interface LastSeenMessageDao {

    /**
     * REPLACE makes this an upsert for any row that conflicts on a key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdate(lastSeenMessage: LastSeenMessage)

    /**
     * Returns null when the thread has no row; the Flow form below re-emits whenever
     * lastSeenMessages changes.
     */
    @Query("SELECT * FROM lastSeenMessages WHERE threadId=:threadId")
    fun getByThreadIdSync(threadId: Long): LastSeenMessage?

    @Query("SELECT * FROM lastSeenMessages WHERE threadId=:threadId")
    fun getByThreadIdFlow(threadId: Long): Flow<LastSeenMessage?>

    @Query("SELECT * FROM lastSeenMessages WHERE threadId=:threadId")
    suspend fun getByThreadId(threadId: Long): LastSeenMessage?
}
