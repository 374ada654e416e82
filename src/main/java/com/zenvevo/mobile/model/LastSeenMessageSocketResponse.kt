/*
 * Holds a socket notice that a thread's message was seen, naming who saw it as a plain string.
 */
package com.zenvevo.mobile.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Only parentThreadId is optional, defaulting to null.
 */
data class LastSeenMessageSocketResponse(

    @Expose
    @SerializedName("threadId")
    val threadId: Long,

    @Expose
    @SerializedName("parentThreadId")
    val parentThreadId: Long? = null,

    @Expose
    @SerializedName("lastSeenMessageId")
    val lastSeenMessageId: Long,

    @Expose
    @SerializedName("whoSawTheMessage")
    val whoSawTheMessage: String

)
