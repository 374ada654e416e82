/*
 * Writes chat_item rows and reads them by thread, ordered by the order column. Suspend methods
 * have blocking Sync twins for callers outside coroutines.
 */
package com.zenvevo.mobile.db.room.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zenvevo.mobile.model.ChatItem

@Dao
interface ChatItemDao {

    /**
     * REPLACE deletes a conflicting row and inserts the new one, so re-inserting an item updates
     * it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(chatItem: ChatItem)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(chatItems: List<ChatItem>)

    /**
     * The highest order wins: for orders 3, 7 and 5 in one thread, the row with 7 is returned. It
     * returns null if the thread has no rows.
     */
    @Query("SELECT * FROM chat_item WHERE threadId=:threadId ORDER BY `order` DESC LIMIT 1")
    suspend fun getLastItemForThread(threadId: Long): ChatItem?

    @Query("SELECT * FROM chat_item ORDER BY `order` DESC LIMIT 1")
    fun getLastItemSync(): ChatItem

    @Query("DELETE FROM chat_item WHERE id IN (:messageIds)")
    suspend fun deleteItems(messageIds: List<Long>)

    @Query("DELETE FROM chat_item WHERE id IN (:messageIds)")
    fun deleteItemsSync(messageIds: List<Long>)

    /**
     * Sorted ascending for paging; Room invalidates this source when chat_item changes, so the
     * list reloads.
     */
    @Query("SELECT * FROM chat_item WHERE threadId = :threadId ORDER BY `order` ASC")
    fun getAllItems(threadId: Long): PagingSource<Int, ChatItem>
}
