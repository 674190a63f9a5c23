/*
 * Room DAO over the historylog table: it appends entries, wipes the table, and reads the entries
 * for one uuid.
 */
package com.galtario.volterman2.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.galtario.volterman2.database.entity.HistoryLog
import io.reactivex.Maybe

@Dao
interface HistoryLogDao {
    @Insert
    fun insertItem(historyLog: HistoryLog)

    @Query("DELETE FROM historylog")
    fun clearAll()

    /**
     * The query has no ORDER BY, so the order of the returned entries is not guaranteed.
     */
    @Query("SELECT * FROM historylog where uuid = :uuid")
    fun loadHistoryLogByUUID(uuid: String): Maybe<List<HistoryLog>>
}
