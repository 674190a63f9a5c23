package com.galtario.volterman2.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.galtario.volterman2.database.dao.DeviceDao;
import com.galtario.volterman2.database.dao.DeviceDao_Impl;
import com.galtario.volterman2.database.dao.HistoryLogDao;
import com.galtario.volterman2.database.dao.HistoryLogDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class VoltermanDatabase_Impl extends VoltermanDatabase {
    private volatile DeviceDao _deviceDao;
    private volatile HistoryLogDao _historyLogDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 is the schema version. Changing the table definitions needs a new version and
        // matching hashes, or validation fails on existing installs.
        SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Device` (`_id` TEXT NOT NULL, `uuid` TEXT NOT NULL, `phone` TEXT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `macAddress` TEXT NOT NULL, `wifiAddress` TEXT NOT NULL, PRIMARY KEY(`_id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `HistoryLog` (`key` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, `isTracking` INTEGER NOT NULL, `trackingAddress` TEXT NOT NULL, `iconType` INTEGER NOT NULL, `logReason` TEXT NOT NULL, `date` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must stay equal to the first hash passed to RoomOpenHelper below. Room
                // compares the stored value on open, and a mismatch means the schema on disk
                // differs from this code.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '03480a1b13762b88f9fe5ddbe8d84cbc')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Device`");
                _db.execSQL("DROP TABLE IF EXISTS `HistoryLog`");
                // Callbacks hear about the destructive migration only after both tables are gone.
                // A null list skips them.
                if (VoltermanDatabase_Impl.this.mCallbacks != null) {
                    int _size = VoltermanDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        VoltermanDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (VoltermanDatabase_Impl.this.mCallbacks != null) {
                    int _size = VoltermanDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        VoltermanDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set before the invalidation tracker starts, because the tracker
                // reads through the open database. User callbacks run last and see both ready.
                VoltermanDatabase_Impl.this.mDatabase = _db;
                VoltermanDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (VoltermanDatabase_Impl.this.mCallbacks != null) {
                    int _size = VoltermanDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        VoltermanDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                HashMap<String, TableInfo.Column> _columnsDevice = new HashMap<>(7);
                // Primary key position 1 marks _id as the key, matching PRIMARY KEY(`_id`) in
                // createAllTables. Every column is declared not null, as in the CREATE statements.
                _columnsDevice.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
                _columnsDevice.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, 1));
                _columnsDevice.put("phone", new TableInfo.Column("phone", "TEXT", true, 0, null, 1));
                _columnsDevice.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsDevice.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                _columnsDevice.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 0, null, 1));
                _columnsDevice.put("wifiAddress", new TableInfo.Column("wifiAddress", "TEXT", true, 0, null, 1));
                Set<TableInfo.ForeignKey> _foreignKeysDevice = new HashSet<>(0);
                Set<TableInfo.Index> _indicesDevice = new HashSet<>(0);
                TableInfo _infoDevice = new TableInfo("Device", _columnsDevice, _foreignKeysDevice, _indicesDevice);
                TableInfo _existingDevice = TableInfo.read(_db, "Device");
                // Tables are checked in order and the first mismatch returns at once, so the
                // message names only one table even if both differ.
                if (!_infoDevice.equals(_existingDevice)) {
                    return new RoomOpenHelper.ValidationResult(false, "Device(com.galtario.volterman2.database.entity.Device).\n Expected:\n" + _infoDevice + "\n Found:\n" + _existingDevice);
                }
                HashMap<String, TableInfo.Column> _columnsHistoryLog = new HashMap<>(7);
                _columnsHistoryLog.put("key", new TableInfo.Column("key", "INTEGER", true, 1, null, 1));
                _columnsHistoryLog.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, 1));
                _columnsHistoryLog.put("isTracking", new TableInfo.Column("isTracking", "INTEGER", true, 0, null, 1));
                _columnsHistoryLog.put("trackingAddress", new TableInfo.Column("trackingAddress", "TEXT", true, 0, null, 1));
                _columnsHistoryLog.put("iconType", new TableInfo.Column("iconType", "INTEGER", true, 0, null, 1));
                _columnsHistoryLog.put("logReason", new TableInfo.Column("logReason", "TEXT", true, 0, null, 1));
                _columnsHistoryLog.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, 1));
                Set<TableInfo.ForeignKey> _foreignKeysHistoryLog = new HashSet<>(0);
                Set<TableInfo.Index> _indicesHistoryLog = new HashSet<>(0);
                TableInfo _infoHistoryLog = new TableInfo("HistoryLog", _columnsHistoryLog, _foreignKeysHistoryLog, _indicesHistoryLog);
                TableInfo _existingHistoryLog = TableInfo.read(_db, "HistoryLog");
                if (!_infoHistoryLog.equals(_existingHistoryLog)) {
                    return new RoomOpenHelper.ValidationResult(false, "HistoryLog(com.galtario.volterman2.database.entity.HistoryLog).\n Expected:\n" + _infoHistoryLog + "\n Found:\n" + _existingHistoryLog);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "03480a1b13762b88f9fe5ddbe8d84cbc", "8560ad287134f36d312fdc12ffe109a1");
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        // These names must match the tables created above, or writes to them will not notify
        // observers. The maps are empty because there are no shadow tables or views.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Device", "HistoryLog");
    }

    @Override
    public void clearAllTables() {
        // Clearing both tables blocks on disk I/O, so calling this on the main thread throws.
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Device`");
            _db.execSQL("DELETE FROM `HistoryLog`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint runs after endTransaction so the deletes are already committed when
            // the WAL is copied into the main file. The returned cursor is closed at once because
            // only the side effect is needed.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction, so it runs only when no outer
            // transaction is still open. When called inside one, the rows are still deleted but
            // the file is not compacted.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public DeviceDao deviceDao() {
        // Double-checked lazy creation: the volatile read skips the lock once the DAO exists, and
        // the second check inside the lock stops two threads each building one.
        if (this._deviceDao != null) {
            return this._deviceDao;
        }
        synchronized (this) {
            if (this._deviceDao == null) {
                this._deviceDao = new DeviceDao_Impl(this);
            }
        }
        return this._deviceDao;
    }

    @Override
    public HistoryLogDao historyLogDao() {
        // Same lazy pattern as deviceDao, so each database instance holds at most one
        // HistoryLogDao.
        if (this._historyLogDao != null) {
            return this._historyLogDao;
        }
        synchronized (this) {
            if (this._historyLogDao == null) {
                this._historyLogDao = new HistoryLogDao_Impl(this);
            }
        }
        return this._historyLogDao;
    }
}
