/*
 * Gson model for a chat button and the screen it points to, read by the field names given in
 * SerializedName.
 */
package com.zenvevo.mobile.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Keep stops shrinking from renaming these classes, which Gson reads by reflection. Expose marks
 * fields for a Gson instance built to honour it.
 */
@Keep
data class ChatButtonContent(
    @Expose
    @SerializedName("id") val id: Long,

    @Expose
    @SerializedName("data") val data: String?,

    @Expose
    @SerializedName("screenId") val screenId: Long,

    @Expose
    @SerializedName("type") val type: String,

    @Expose
    @SerializedName("imageUrl") val imageUrl: String,

    @Expose
    @SerializedName("additionalData") val additionalData: String,

    @Expose
    @SerializedName("screen") val screen: Screen
) {
    /**
     * Timestamps stay as raw strings; nothing here parses them.
     */
    @Keep
    data class Screen(

        @Expose
        @SerializedName("id") val id: Long,

        @Expose
        @SerializedName("key") val key: String,

        @Expose
        @SerializedName("description") val description: String,

        @Expose
        @SerializedName("createdAt") val createdAt: String,

        @Expose
        @SerializedName("updatedAt") val updatedAt: String
    )
}
