/*
 * Room row for one log entry tied to a device uuid. key defaults to 0, so Room assigns a new id on
 * insert. date is stored as a millisecond Long through DateTypeConverter.
 */
package com.galtario.volterman2.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "historylog")
data class HistoryLog(@PrimaryKey(autoGenerate = true) var key: Long = 0,
                      var uuid: String,
                      var isTracking: Boolean = false,
                      var trackingAddress: String = "",
                      var iconType: Int,
                      var logReason: String,
                      var date: Date
)
