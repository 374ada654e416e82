/*
 * Socket request naming a thread by id and name, plus a phone number.
 */
package com.zenvevo.mobile.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * threadName travels under JSON key name.
 */
data class SocketInThreadRequest(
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
