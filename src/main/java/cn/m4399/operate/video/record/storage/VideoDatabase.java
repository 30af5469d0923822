/*
 * Stores video records as rows of one SQLite table in a file under the app's private databases
 * folder. The constructor creates the file and, through initTable, the table if it is absent, then
 * sets ready. Each query and write afterwards opens its own connection, returns early when ready
 * is false, and closes the connection when done. All queries go through queryModels, which appends
 * an optional WHERE clause and sorts newest first by createdAt.
 */
package cn.m4399.operate.video.record.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import cn.m4399.operate.RecordFacade;
import cn.m4399.operate.support.AlContext;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An SQLite database for recorded videos.
 */
class VideoDatabase {
    /**
     * Fair mode: waiting threads get the lock roughly in arrival order. Each lock is held only
     * while a connection is being opened, not while it is used.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();
    private final File databaseFile;
    private final String tableName;
    /**
     * Ten placeholders, one per column of createTableSql, so the bind arguments must come in that
     * column order; OR IGNORE leaves an existing row untouched when its key is already present.
     */
    private final String insertSql;
    private final String selectSql;
    /**
     * Goes after any WHERE clause, so index 0 of a result is always the newest match.
     */
    private final String orderSql;
    /**
     * True only when initTable returned normally; when false, queries return an empty array and
     * writes do nothing.
     */
    private final boolean ready;

    VideoDatabase(String dbName, String tableName) {
        databaseFile = openDatabaseFile(dbName);
        // A database with no backing file is unusable, so construction fails here instead of
        // leaving ready false.
        if (null == databaseFile) {
            throw new SQLException("Create database failed!");
        }

        this.tableName = tableName;
        insertSql = "INSERT OR IGNORE INTO " + tableName + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        selectSql = "SELECT * FROM " + tableName;
        orderSql = "ORDER BY createdAt DESC";

        boolean initOk = false;
        // A failed table setup is logged instead of thrown, so the object exists but stays not
        // ready.
        try {
            initOk = initTable();
        } catch (SQLException e) {
            e.printStackTrace();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                RecordFacade.logger.e("Init database error: {0}", e.getMessage());
            }
        }
        ready = initOk;
    }

    private File openDatabaseFile(String dbName) {
        File dbBaseDir = AlContext.appContext().getDir("databases", Context.MODE_PRIVATE);
        if (!dbBaseDir.exists() && !dbBaseDir.mkdirs()) {
            return null;
        }
        File newFile = new File(dbBaseDir.getAbsoluteFile() + File.separator + dbName);

        // An existing file is reused as it is; otherwise an empty file is created, and a refused
        // or failed creation yields null.
        if (!newFile.exists()) {
            try {
                boolean created = newFile.createNewFile();
                if (!created) {
                    newFile = null;
                }
            } catch (IOException e) {
                RecordFacade.logger.e("create file failed {0}", e.getMessage());
                newFile = null;
            }
        }

        return newFile;
    }

    private boolean initTable() throws SQLException {
        SQLiteDatabase db = openWritable();
        // A closed or read-only connection cannot create the table, so setup reports failure.
        if (db == null || !db.isOpen() || db.isReadOnly()) {
            return false;
        }

        // try to create the table if needed
        String existsTableSql = "SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '" + tableName + "'";
        // The CREATE TABLE below has no IF NOT EXISTS, so sqlite_master is checked first and the
        // table is created only when no entry matches; a null cursor counts as no entry.
        Cursor cursor = db.rawQuery(existsTableSql, null);
        String createTableSql = createTableSql();
        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                db.execSQL(createTableSql);
            }
            cursor.close();
        } else {
            db.execSQL(createTableSql);
        }

        db.close();

        return true;
    }

    private String createTableSql() {
        // key is the primary key that INSERT OR IGNORE and deleteModel match on; createdAt drives
        // the sort order.
        return "CREATE TABLE " + tableName
                + " (key VARCHAR(32) PRIMARY KEY, "
                + "type INTEGER, "
                + "uid VARCHAR(32), "
                + "mp4 VARCHAR(128), "
                + "duration INTEGER, "
                + "thumbnail VARCHAR(128), "
                + "createdAt INTEGER, "
                + "updatedAt INTEGER, "
                + "published INTEGER, "
                + "origin VARCHAR(32))";
    }

    RecordInfo[] queryByType(int type) {
        String typeToQuery = "WHERE type=" + type;
        return queryModels(typeToQuery);
    }

    RecordInfo findByPath(String videoPath) {
        // The path is turned into a quoted, escaped SQL string literal before it is joined into
        // the clause.
        String condition = "WHERE mp4=" + DatabaseUtils.sqlEscapeString(videoPath);
        RecordInfo[] models = queryModels(condition);
        // With several rows for one path the newest is returned; null when none match.
        return models.length > 0 ? models[0] : null;
    }

    RecordInfo[] queryAll() {
        String condition = "";
        return queryModels(condition);
    }

    /**
     * Sizes the array from the cursor count and fills it one RecordInfo per row in cursor order.
     * An empty condition leaves only the ORDER BY, so every row comes back.
     */
    private RecordInfo[] queryModels(String typeToQuery) {
        RecordInfo[] cells = new RecordInfo[0];
        SQLiteDatabase db = openReadable();
        if (!ready || db == null || !db.isOpen()) {
            return cells;
        }

        Cursor cursor = db.rawQuery(selectSql + " " + typeToQuery + " " + orderSql, null);
        RecordFacade.logger.v("Query Model: {0} {1} {2}", selectSql, typeToQuery, orderSql);
        if (null != cursor) {
            cells = new RecordInfo[cursor.getCount()];

            RecordInfo model;
            int i = 0;
            while (cursor.moveToNext()) {
                model = RecordInfo.fromCursor(cursor);
                cells[i] = model;
                i++;
            }
            cursor.close();
        }

        db.close();

        return cells;
    }

    /**
     * On SQLException the transaction ends without being marked successful, so nothing is
     * committed.
     */
    void insertModel(RecordInfo m) {
        SQLiteDatabase db = openWritable();
        if (!ready || db == null || !db.isOpen()) {
            return;
        }

        db.beginTransaction();
        try {
            db.execSQL(insertSql, m.toBindArgs());
            RecordFacade.logger.v("Add a new VideoModel {0} in TABLE {1}", m, tableName);

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        db.close();
    }

    /**
     * Sets type 0 and createdAt to now on each row whose mp4 equals videoPath, so the row shows up
     * in type-0 queries and sorts first; with no match nothing changes.
     */
    void touchModel(String videoPath) {
        SQLiteDatabase db = openWritable();
        if (!ready || db == null || !db.isOpen()) {
            return;
        }

        String whereClause = "mp4=?";
        ContentValues values = new ContentValues();
        values.put("type", 0);
        values.put("createdAt", System.currentTimeMillis());
        db.beginTransaction();
        try {
            db.update(tableName,
                    values,
                    whereClause,
                    new String[]{videoPath});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        db.close();
    }

    void deleteModel(String key) {
        SQLiteDatabase db = openWritable();
        if (!ready || db == null || !db.isOpen()) {
            return;
        }

        String select = "key=?";
        db.beginTransaction();
        try {
            RecordFacade.logger.v("Delete an VideoModel: {0}", key);
            db.delete(tableName, select, new String[]{key});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        db.close();
    }

    /**
     * Returns null when opening fails. The caller uses and closes the connection after the write
     * lock is already released.
     */
    private SQLiteDatabase openWritable() {
        writeLock.lock();
        try {
            return SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        } catch (SQLException e) {
            RecordFacade.logger.e("Open database error: {0}", e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Same as openWritable but under the shared read lock, so several readers can open at once
     * while a writer trying to open waits.
     */
    private SQLiteDatabase openReadable() {
        readLock.lock();
        try {
            return SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            RecordFacade.logger.e("Open database error: {0}", e.getMessage());
            return null;
        } finally {
            readLock.unlock();
        }
    }
}
