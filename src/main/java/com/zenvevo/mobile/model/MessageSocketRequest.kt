/*
 * Outgoing socket message naming the sender's phone number and target thread; type and content are
 * plain strings, each under its same-named JSON key.
 */
package com.zenvevo.mobile.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class MessageSocketRequest(
    @Expose
    @SerializedName("phoneNumber")
    val phoneNumber: String,
    @Expose
    @SerializedName("threadId")
    val threadId: Long,
    @Expose
    @SerializedName("messageType")
    val messageType: String,
    @Expose
    @SerializedName("content")
    val content: String
)
