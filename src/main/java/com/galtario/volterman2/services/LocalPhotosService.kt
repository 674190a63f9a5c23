/*
 * Reads locally stored photos from a private app directory, split first by device id and then by
 * subdirectories named with dates. loadDates lists a device's date directories and orders them
 * newest first by parsing their names with the dd-MMMM-yyyy pattern. It then maps each date name
 * to the file names inside that directory.
 */
package com.galtario.volterman2.services

import android.content.Context

import com.galtario.volterman2.model.DeviceModel

import java.io.File
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Date
import java.util.Locale

class LocalPhotosService(val context: Context) {

    /**
     * getDir creates this base directory when it is missing.
     */
    private val localPhotosDir = context.getDir("LocalPhotos", Context.MODE_PRIVATE)
    private val simpleFormat = SimpleDateFormat("dd-MMMM-yyyy", Locale.ENGLISH)

    fun loadDates(device: DeviceModel): Map<String, List<String>> {

        val datesMap: MutableMap<String, List<String>> = mutableMapOf()

        // Every entry here is treated as a date directory. A name that does not match the date
        // pattern makes the parse in the comparator throw.
        val files = getDirForDevice(device).listFiles()

        // Newest date directories first
        files.sortWith(Comparator { first, second ->
            if (convertStringToDate(first.name).time < convertStringToDate(second.name).time) 1 else -1
        })

        files.forEach {
            // mutableMapOf keeps insertion order, so callers that iterate the map see the newest
            // date first.
            datesMap[it.name] = getFilesForDir(device, it.name)
        }

        return datesMap
    }

    private fun getFilesForDir(device: DeviceModel, dir: String): List<String> {
        return File(getDirForDevice(device), dir).listFiles().map {
            it.name
        }
    }


    /**
     * Creates the device directory on demand, so a device seen for the first time lists as empty.
     */
    fun getDirForDevice(device: DeviceModel): File {
        val deviceDir = File(localPhotosDir, device.id)

        if (!deviceDir.exists()) {
            deviceDir.mkdirs()
        }

        return deviceDir
    }

    private fun convertStringToDate(date: String): Date {
        return simpleFormat.parse(date)
    }
}
