package com.galtario.volterman2.database.dao;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.galtario.volterman2.database.DateTypeConverter;
import com.galtario.volterman2.database.entity.HistoryLog;
import io.reactivex.Maybe;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Written by hand in the form Room's processor gives for HistoryLogDao (the processor does not
 * run here). Dates go through DateTypeConverter; the Maybe result is built with
 * Maybe.fromCallable, so it runs on subscription.
 */
public final class HistoryLogDao_Impl implements HistoryLogDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<HistoryLog> __insertionAdapterOfHistoryLog;

    private final DateTypeConverter __dateTypeConverter = new DateTypeConverter();

    private final SharedSQLiteStatement __preparedStmtOfClearAll;

    public HistoryLogDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfHistoryLog = new EntityInsertionAdapter<HistoryLog>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `historylog` (`key`,`uuid`,`isTracking`,`trackingAddress`,`iconType`,`logReason`,`date`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, HistoryLog value) {
                stmt.bindLong(1, value.getKey());
                stmt.bindString(2, value.getUuid());
                stmt.bindLong(3, value.isTracking() ? 1 : 0);
                stmt.bindString(4, value.getTrackingAddress());
                stmt.bindLong(5, value.getIconType());
                stmt.bindString(6, value.getLogReason());
                final Long _tmp = __dateTypeConverter.dateToTimestamp(value.getDate());
                if (_tmp == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, _tmp);
                }
            }
        };
        this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM historylog";
            }
        };
    }

    @Override
    public void insertItem(final HistoryLog historyLog) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfHistoryLog.insert(historyLog);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void clearAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClearAll.release(_stmt);
        }
    }

    @Override
    public Maybe<List<HistoryLog>> loadHistoryLogByUUID(final String uuid) {
        final String _sql = "SELECT * FROM historylog where uuid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (uuid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, uuid);
        }
        return Maybe.fromCallable(new Callable<List<HistoryLog>>() {
            @Override
            public List<HistoryLog> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
                    final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
                    final int _cursorIndexOfIsTracking = CursorUtil.getColumnIndexOrThrow(_cursor, "isTracking");
                    final int _cursorIndexOfTrackingAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "trackingAddress");
                    final int _cursorIndexOfIconType = CursorUtil.getColumnIndexOrThrow(_cursor, "iconType");
                    final int _cursorIndexOfLogReason = CursorUtil.getColumnIndexOrThrow(_cursor, "logReason");
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    final List<HistoryLog> _result = new ArrayList<HistoryLog>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Long _tmp;
                        if (_cursor.isNull(_cursorIndexOfDate)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getLong(_cursorIndexOfDate);
                        }
                        final Date _tmpDate = __dateTypeConverter.fromTimestamp(_tmp);
                        _result.add(new HistoryLog(
                                _cursor.getLong(_cursorIndexOfKey),
                                _cursor.getString(_cursorIndexOfUuid),
                                _cursor.getInt(_cursorIndexOfIsTracking) != 0,
                                _cursor.getString(_cursorIndexOfTrackingAddress),
                                _cursor.getInt(_cursorIndexOfIconType),
                                _cursor.getString(_cursorIndexOfLogReason),
                                _tmpDate));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
