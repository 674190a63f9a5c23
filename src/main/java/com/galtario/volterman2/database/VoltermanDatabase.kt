/*
 * Declares the Room database over the device and historylog tables, registers DateTypeConverter so
 * HistoryLog dates can be stored, and exposes one DAO per table. The companion hands
 * SingletonHolder a builder that opens "Volterman.db"; the builder does not allow main-thread
 * queries.
 */
package com.galtario.volterman2.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.galtario.volterman2.database.dao.DeviceDao
import com.galtario.volterman2.database.dao.HistoryLogDao
import com.galtario.volterman2.database.entity.Device
import com.galtario.volterman2.database.entity.HistoryLog
import com.galtario.volterman2.utils.SingletonHolder

@Database(entities = [Device::class, HistoryLog::class], version = 1, exportSchema = true)
@TypeConverters(value = [DateTypeConverter::class])
abstract class VoltermanDatabase : RoomDatabase() {
    abstract fun deviceDao(): DeviceDao
    abstract fun historyLogDao(): HistoryLogDao

    /**
     * applicationContext is used so the database never keeps a reference to the Activity or
     * Service that asked for it.
     */
    companion object: SingletonHolder<VoltermanDatabase, Context>({
        Room.databaseBuilder(it.applicationContext, VoltermanDatabase::class.java, "Volterman.db").build()
    })
}
