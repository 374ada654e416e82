/*
 * Room row, one per thread, storing the last seen message id and its viewer.
 */
package com.zenvevo.mobile.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "lastSeenMessages")
data class LastSeenMessage(
    @PrimaryKey val threadId: Long,
    val lastSeenMessageId: Long,
    val whoSawTheMessage: String
)
