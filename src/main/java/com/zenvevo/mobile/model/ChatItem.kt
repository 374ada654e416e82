package com.zenvevo.mobile.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.zenvevo.AVTMobile.utils.CalendarUtils
import java.util.Calendar

/**
 * A chat message as shown in the list. The defaults describe a new message typed on this device:
 * sender "mobile", outgoing plain text, created now, ids 0.
 */
// The DAO SQL names the server id column "id" and the insertion order "order" (the local key).
@Entity(tableName = "chat_item", indices = [Index(value = ["id"], unique = true)])
data class ChatItem(
    @ColumnInfo(name = "id") val messageId: Long = 0,
    val threadId: Long,
    val sender: String = "mobile",
    val type: ChatItemType = ChatItemType.OUTGOING_TEXT_MESSAGE,
    val messageType: String = ChatItemType.OUTGOING_TEXT_MESSAGE.messageType,
    val content: String,
    val createdAt: Calendar = Calendar.getInstance(),
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "order") val id: Long = 0
) {
    companion object {
        /**
         * Builds an item from a socket push. An unparseable createdAt falls back to the current
         * time instead of failing.
         */
        fun from(messageSocketResponse: MessageSocketResponse): ChatItem = ChatItem(
            messageId = messageSocketResponse.messageId,
            threadId = messageSocketResponse.parentThreadId,
            sender = messageSocketResponse.sender,
            type = ChatItemType.getEnumType(messageSocketResponse.messageType,
                messageSocketResponse.sender),
            messageType = messageSocketResponse.messageType,
            createdAt = CalendarUtils.dateToCalendar(messageSocketResponse.createdAt) ?: Calendar.getInstance(),
            content = messageSocketResponse.content
        )

        /**
         * Builds an item from a fetched history message, with the same fallback to the current
         * time when createdAt does not parse.
         */
        fun from(message: GetChatMessagesResponse.Message): ChatItem = ChatItem(
            messageId = message.messageId,
            threadId = message.threadId,
            sender = message.sender,
            type = ChatItemType.getEnumType(message.messageType, message.sender),
            messageType = message.messageType,
            content = message.content,
            createdAt = CalendarUtils.dateToCalendar(message.createdAt) ?: Calendar.getInstance(),
        )
    }
}
