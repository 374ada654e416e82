/*
 * Socket notice of a removed thread: its id and a creation time kept as an unparsed string.
 */
package com.zenvevo.mobile.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ThreadRemovedSocketResponse(

    @Expose
    @SerializedName("threadId")
    val threadId: Long,
    @Expose
    @SerializedName("createdAt")
    val createdAt: String,

    )
