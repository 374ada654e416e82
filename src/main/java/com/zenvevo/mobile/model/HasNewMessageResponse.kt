/*
 * Gson model of a new-message check; both payload and its lastMessageId may be null, so callers
 * must handle absence.
 */
package com.zenvevo.mobile.model

import com.zenvevo.mobile.base.BaseThreadsResponse
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class HasNewMessageResponse(
    @SerializedName("payload")
    @Expose
    val payload: Payload?,
) : BaseThreadsResponse() {
    data class Payload(
        @SerializedName("lastMessageId")
        @Expose
        val lastMessageId: Long?,
    )
}
