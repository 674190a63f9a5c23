/*
 * Room DAO over the device table. Reads return RxJava Maybe and run only when subscribed. Inserts,
 * deletes and the rename run synchronously, so they must be called off the main thread.
 */
package com.galtario.volterman2.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.galtario.volterman2.database.entity.Device
import io.reactivex.Maybe

@Dao
interface DeviceDao {
    @Query("SELECT * FROM device")
    fun loadAllDevices(): Maybe<List<Device>>

    /**
     * Completes empty when no row has this _id.
     */
    @Query("SELECT * FROM device where _id = :id")
    fun loadDeviceById(id: String): Maybe<Device>

    /**
     * No conflict strategy is set, so a duplicate _id aborts the insert with an exception.
     */
    @Insert
    fun insert(devices: Device)

    @Insert
    fun insertAll(devices: List<Device>)

    @Query("DELETE FROM device")
    fun deleteAllDevices()

    /**
     * Returns devices of whatever type string is passed.
     */
    @Query("SELECT * FROM device WHERE type = :type")
    fun getPCDevices(type: String): Maybe<List<Device>>

    @Query("DELETE FROM device where _id = :id")
    fun deletePCById(id: String)

    /**
     * COUNT(*) always yields one row, so this emits 0 for an empty table.
     */
    @Query("SELECT Count(*) FROM device")
    fun getDevicesCount(): Maybe<Int>

    @Query("UPDATE device SET name = :name where _id = :deviceId")
    fun renamePCDeviceName(name: String, deviceId: String)

    /**
     * Removes only rows whose type equals the argument; rows of every other type are kept.
     */
    @Query("DELETE FROM device where type = :type")
    fun deleteAllDevicesBesidePC(type: String)
}
