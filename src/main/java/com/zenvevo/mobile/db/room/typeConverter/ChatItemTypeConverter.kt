/*
 * Stores ChatItemType as the text of its constant name.
 */
package com.zenvevo.mobile.db.room.typeConverter

import androidx.room.TypeConverter
import com.zenvevo.mobile.model.ChatItemType

class ChatItemTypeConverter {
    @TypeConverter
    fun toType(value: String): ChatItemType {
        // Throws IllegalArgumentException when a stored name has no matching constant, for example
        // after a rename.
        return ChatItemType.valueOf(value)
    }

    @TypeConverter
    fun fromType(value: ChatItemType): String {
        return value.name
    }
}
