/*
 * Room row for one device, keyed by a caller-supplied string _id; every column is a non-null
 * String.
 */
package com.galtario.volterman2.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "device")
data class Device(
    @PrimaryKey
    var _id: String,
    var uuid: String,
    var phone: String,
    var name: String,
    var type: String,
    var macAddress: String,
    var wifiAddress: String
)
