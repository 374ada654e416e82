/*
 * Carries the same three fields and JSON keys as SocketInThreadRequest, as a separate type.
 */
package com.zenvevo.mobile.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * threadName maps to JSON key name.
 */
data class SocketThreadOutRequest(
    @Expose
    @SerializedName("threadId")
    val threadId: Long,
    @Expose
    @SerializedName("name")
    val threadName: String,
    @Expose
    @SerializedName("phoneNumber")
    val phoneNumber: String
)
