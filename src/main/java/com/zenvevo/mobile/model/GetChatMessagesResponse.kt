/*
 * Gson model of a thread's message list, with one Message per payload entry read under the JSON
 * names shown; ChatItem.from turns each Message into a list row.
 */
package com.zenvevo.mobile.model

import com.zenvevo.mobile.base.BaseThreadsResponse
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class GetChatMessagesResponse(
    @SerializedName("payload")
    @Expose
    val payload: List<Message>,
) : BaseThreadsResponse() {
    /**
     * createdAt stays a raw string here; ChatItem.from parses it and uses the current time when
     * parsing yields null.
     */
    data class Message(
        @SerializedName("id")
        @Expose
        val messageId: Long,
        @SerializedName("threadId")
        @Expose
        val threadId: Long,
        @SerializedName("sender")
        @Expose
        val sender: String,
        @SerializedName("messageType")
        @Expose
        val messageType: String,
        @SerializedName("content")
        @Expose
        val content: String,
        @SerializedName("createdAt")
        @Expose
        val createdAt: String,
    )
}
