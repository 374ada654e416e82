/*
 * Carries the id of a removed message, as read from a socket payload.
 */
package com.zenvevo.mobile.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class MessageRemovedSocketResponse(

    @Expose
    @SerializedName("messageId")
    val messageId: Long

)
