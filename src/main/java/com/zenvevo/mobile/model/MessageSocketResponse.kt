/*
 * Incoming socket message with ids for the message, its thread and parent thread, plus sender,
 * type, content and creation time as strings.
 */
package com.zenvevo.mobile.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Unlike the last-seen payload, parentThreadId here is a non-null Long.
 */
data class MessageSocketResponse(
    @Expose
    @SerializedName("messageId")
    val messageId: Long,
    @Expose
    @SerializedName("messageType")
    val messageType: String,
    @Expose
    @SerializedName("threadId")
    val threadId: Long,
    @Expose
    @SerializedName("parentThreadId")
    val parentThreadId: Long,
    @Expose
    @SerializedName("sender")
    val sender: String,
    @Expose
    @SerializedName("content")
    val content: String,
    @Expose
    @SerializedName("createdAt")
    val createdAt: String
)
