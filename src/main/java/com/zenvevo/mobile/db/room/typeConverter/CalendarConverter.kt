/*
 * Stores Calendar columns as epoch milliseconds and rebuilds them on read.
 */
package com.zenvevo.mobile.db.room.typeConverter

import androidx.room.TypeConverter
import java.util.Calendar
import java.util.Date

class CalendarConverter {
    @TypeConverter
    fun toCreatedAt(value: Long): Calendar {
        val date = Date(value)
        // The calendar gets the device's default time zone, so only the instant survives a round
        // trip.
        return Calendar.getInstance().apply {
            time = date
        }
    }

    @TypeConverter
    fun fromCreatedAt(calendar: Calendar): Long {
        return calendar.time.time
    }
}
