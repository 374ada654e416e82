/*
 * Gson model of a threads list reply, extending BaseThreadsResponse: the JSON "payload" object
 * becomes Payload, whose "rows" map to ChatThreadResponse entries that each carry their own
 * message list.
 */
package com.zenvevo.mobile.model

import com.zenvevo.mobile.base.BaseThreadsResponse
import com.google.gson.annotations.SerializedName

data class ThreadsListResponse(
    @SerializedName("payload")
    val payload: Payload
) : BaseThreadsResponse() {
    /**
     * The rows list is nullable, so callers must handle a reply with no rows.
     */
    data class Payload(
        @SerializedName("count")
        val count: Int,
        @SerializedName("rows")
        val chatThreads: List<ChatThreadResponse>?,
        @SerializedName("removedMessages")
        val removedMessages: List<Long>
    )

    data class ChatThreadResponse(
        @SerializedName("id")
        val id: Long,
        @SerializedName("name")
        val name: String,
        @SerializedName("oneDirectionalChat")
        val oneDirectionalChat: Boolean,
        @SerializedName("createdAt")
        val createdAt: String,
        @SerializedName("updatedAt")
        val updatedAt: String,
        @SerializedName("chatMessages")
        val chatMessages: List<GetChatMessagesResponse.Message>?
    )
}
