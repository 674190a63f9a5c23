/*
 * Decodes a JSON file listing with Gson into FilesListModel and maps each entry to a
 * MemoryFileModel. It returns those entries together with the listing's top-level size.
 */
package com.galtario.volterman2.bluetooth

import com.google.gson.Gson
import com.galtario.volterman2.model.MemoryFileModel
import com.galtario.volterman2.model.MemoryInfo

class LoadFilesListResponse(private val data: String) {

    fun getFilesList(): MemoryInfo {
        val gson = Gson()
        val filesListModel = gson.fromJson(data, FilesListModel::class.java)

        val files = filesListModel.files.map { fileModel: FileModel ->
            MemoryFileModel(
                fileModel.name,
                fileModel.size,
                isFolder = fileModel.type == 0,
                path = fileModel.path
            )
        }

        return MemoryInfo(files, filesListModel.size)
    }
}
