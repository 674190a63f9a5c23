/*
 * Converts between nullable Date values and epoch-millisecond Long timestamps so Room can store
 * dates; null stays null in both directions.
 */
package com.galtario.volterman2.database

import androidx.room.TypeConverter
import java.util.Date

class DateTypeConverter {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }
    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
