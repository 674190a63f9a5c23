package com.galtario.volterman2.database.dao;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.galtario.volterman2.database.entity.Device;
import io.reactivex.Maybe;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Written by hand in the form Room's processor gives for DeviceDao (the processor does not run
 * here: it would also write a second VoltermanDatabase_Impl). The queries are the ones declared
 * in DeviceDao; Maybe results are built with Maybe.fromCallable, so they run on subscription.
 */
public final class DeviceDao_Impl implements DeviceDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Device> __insertionAdapterOfDevice;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAllDevices;

    private final SharedSQLiteStatement __preparedStmtOfDeletePCById;

    private final SharedSQLiteStatement __preparedStmtOfRenamePCDeviceName;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAllDevicesBesidePC;

    public DeviceDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDevice = new EntityInsertionAdapter<Device>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `device` (`_id`,`uuid`,`phone`,`name`,`type`,`macAddress`,`wifiAddress`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Device value) {
                stmt.bindString(1, value.get_id());
                stmt.bindString(2, value.getUuid());
                stmt.bindString(3, value.getPhone());
                stmt.bindString(4, value.getName());
                stmt.bindString(5, value.getType());
                stmt.bindString(6, value.getMacAddress());
                stmt.bindString(7, value.getWifiAddress());
            }
        };
        this.__preparedStmtOfDeleteAllDevices = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM device";
            }
        };
        this.__preparedStmtOfDeletePCById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM device where _id = ?";
            }
        };
        this.__preparedStmtOfRenamePCDeviceName = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE device SET name = ? where _id = ?";
            }
        };
        this.__preparedStmtOfDeleteAllDevicesBesidePC = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM device where type = ?";
            }
        };
    }

    @Override
    public void insert(final Device devices) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfDevice.insert(devices);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(final List<Device> devices) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfDevice.insert(devices);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAllDevices() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllDevices.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAllDevices.release(_stmt);
        }
    }

    @Override
    public void deletePCById(final String id) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePCById.acquire();
        int _argIndex = 1;
        if (id == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, id);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeletePCById.release(_stmt);
        }
    }

    @Override
    public void renamePCDeviceName(final String name, final String deviceId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfRenamePCDeviceName.acquire();
        int _argIndex = 1;
        if (name == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, name);
        }
        _argIndex = 2;
        if (deviceId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, deviceId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfRenamePCDeviceName.release(_stmt);
        }
    }

    @Override
    public void deleteAllDevicesBesidePC(final String type) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllDevicesBesidePC.acquire();
        int _argIndex = 1;
        if (type == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, type);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAllDevicesBesidePC.release(_stmt);
        }
    }

    @Override
    public Maybe<List<Device>> loadAllDevices() {
        final String _sql = "SELECT * FROM device";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Maybe.fromCallable(new Callable<List<Device>>() {
            @Override
            public List<Device> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return readDevices(_cursor);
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

    @Override
    public Maybe<Device> loadDeviceById(final String id) {
        final String _sql = "SELECT * FROM device where _id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, id);
        }
        return Maybe.fromCallable(new Callable<Device>() {
            @Override
            public Device call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final List<Device> _list = readDevices(_cursor);
                    // No row: null, so the Maybe completes without a value.
                    return _list.isEmpty() ? null : _list.get(0);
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

    @Override
    public Maybe<List<Device>> getPCDevices(final String type) {
        final String _sql = "SELECT * FROM device WHERE type = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (type == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, type);
        }
        return Maybe.fromCallable(new Callable<List<Device>>() {
            @Override
            public List<Device> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return readDevices(_cursor);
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

    @Override
    public Maybe<Integer> getDevicesCount() {
        final String _sql = "SELECT Count(*) FROM device";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Maybe.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final Integer _result;
                    if (_cursor.moveToFirst()) {
                        if (_cursor.isNull(0)) {
                            _result = null;
                        } else {
                            _result = _cursor.getInt(0);
                        }
                    } else {
                        _result = null;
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

    private static List<Device> readDevices(final Cursor _cursor) {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
        final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
        final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
        final int _cursorIndexOfWifiAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiAddress");
        final List<Device> _result = new ArrayList<Device>(_cursor.getCount());
        while (_cursor.moveToNext()) {
            _result.add(new Device(
                    _cursor.getString(_cursorIndexOfId),
                    _cursor.getString(_cursorIndexOfUuid),
                    _cursor.getString(_cursorIndexOfPhone),
                    _cursor.getString(_cursorIndexOfName),
                    _cursor.getString(_cursorIndexOfType),
                    _cursor.getString(_cursorIndexOfMacAddress),
                    _cursor.getString(_cursorIndexOfWifiAddress)));
        }
        return _result;
    }
}
