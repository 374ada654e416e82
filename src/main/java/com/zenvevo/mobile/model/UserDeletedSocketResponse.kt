/*
 * Socket event payload naming the thread affected by a user deletion, plus a pattern string.
 */
package com.zenvevo.mobile.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserDeletedSocketResponse(
    @Expose
    @SerializedName("threadId")
    val threadId: Long,
    @Expose
    @SerializedName("pattern")
    val pattern: String,
)
