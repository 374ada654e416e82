/*
 * Wraps one flag, read from or sent as the JSON key showIndicator.
 */
package com.zenvevo.mobile.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ShowIndicator(
    @Expose
    @SerializedName("showIndicator")
    val showIndicator: Boolean
)
