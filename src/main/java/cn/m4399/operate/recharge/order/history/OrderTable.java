/*
 * Stores pay orders in a private SQLite file, one instance per table, and lets the history code
 * insert, query, update and delete them. The constructor builds the SQL strings, makes sure the
 * file exists, and then either creates the table or purges expired rows. Only when that succeeds
 * is ready set; while it is false, every later operation returns early, and queries return an
 * empty array. Each operation opens its own connection through openWritable or openReadable, which
 * take the matching lock of a fair read-write lock around the open call. Queries all go through
 * queryWhere and return rows newest first by createAt.
 */
package cn.m4399.operate.recharge.order.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.support.AlContext;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Each object represents a Table storing order details.
 */
class OrderTable {
    /**
     * Fixed in the constructor; false when the file could not be resolved, the table could not be
     * set up, or setup threw SQLException.
     */
    private final boolean ready;
    /**
     * Age in milliseconds past which initTable deletes rows, measured against createAt.
     */
    private final int expireMillis;
    // Base information for database
    private final File dbFile;
    private final String tableName;
    // SQL
    private final String insertSql;
    private final String selectSql;
    private final String orderSql;
    // Threads
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    OrderTable(String dbName, String tableName, int expireTime) {
        this.tableName = tableName;
        expireMillis = expireTime;

        // INSERT OR IGNORE means an order whose payId, the primary key, is already stored is
        // skipped without error; OrderDbModel.toValues must fill all 19 placeholders in column
        // order.
        insertSql = "INSERT OR IGNORE INTO " + this.tableName + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        selectSql = "SELECT * FROM " + this.tableName;
        // Appended after the WHERE clause by queryWhere, so results come back newest first.
        orderSql = "ORDER BY createAt DESC";

        dbFile = resolveDbFile(dbName);
        boolean createdTable = false;
        if (null != dbFile) {
            try {
                createdTable = initTable();
            } catch (SQLException e) {
                PayManager.LOG.v("Init database error: " + e.getMessage());
            }
        }
        ready = createdTable;
    }

    /**
     * Column order matches the 19 placeholders of the insert statement.
     */
    private String createTableSql() {
        // payId is the primary key, which makes the insert ignore duplicates and lets delete and
        // update target a single row.
        return "CREATE TABLE " + tableName + " (" +
                "userId VARCHAR(32), " +
                "userName VARCHAR(64), " +
                "serverId VARCHAR(8), " +
                "gameName VARCHAR, " +
                "gameUnion VARCHAR(16), " +
                "money INTEGER, " +
                "commodity VARCHAR, " +
                "mark VARCHAR(32), " +
                "passThrough VARCHAR, " +
                "supportExcess INTEGER, " +
                "channelId VARCHAR(8), " +
                "payable INTEGER, " +
                "payId VARCHAR(32) PRIMARY KEY, " +
                "couponId VARCHAR, " +
                "couponName VARCHAR, " +
                "couponAmount INTEGER, " +
                "createAt VARCHAR(64), " +
                "status INTEGER, " +
                "deliverState INTEGER" +
                ')';
    }

    private File resolveDbFile(String dbName) {
        File dbDir = AlContext.appContext().getDir("databases", Context.MODE_PRIVATE);
        // A directory that still does not exist and cannot be made gives null, which leaves ready
        // false in the constructor.
        if (!dbDir.exists() && !dbDir.mkdirs()) {
            return null;
        }

        File dbFile = new File(dbDir.getAbsoluteFile() + File.separator + dbName);
        if (!dbFile.exists()) {
            try {
                // createNewFile returning false means the file could not be created; an
                // IOException is logged and also gives null.
                if (!dbFile.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                PayManager.LOG.v(e.getMessage());
                return null;
            }
        }
        return dbFile;
    }

    /**
     * Creates the table if missing, otherwise removes expired orders.
     */
    private boolean initTable() throws SQLException {
        SQLiteDatabase database = openWritable();
        // A connection that cannot be opened for writing makes setup fail, so ready stays false.
        if (null == database || !database.isOpen() || database.isReadOnly()) {
            return false;
        }

        // Looks the table up in sqlite_master to decide between purging it and creating it.
        Cursor pc = database.rawQuery("SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '" + tableName + "'", null);
        String sql = createTableSql();
        if (null != pc) {
            // For an existing table, rows whose createAt is below now minus expireMillis are
            // removed; with expireMillis 86400000, rows older than one day go.
            if (0 < pc.getCount()) {
                // Clear expired.
                int rows = database.delete(tableName, "createAt<?",
                        new String[]{String.valueOf(System.currentTimeMillis() - expireMillis)});
                PayManager.LOG.v("Remove {0} expired items", rows);
            } else {
                database.execSQL(sql);
            }
            pc.close();
        } else {
            // A null cursor is treated like a missing table.
            database.execSQL(sql);
        }
        database.close();
        return true;
    }

    /**
     * @param mark mark of pay order to query
     * @return Specific order identified by Order Mark.
     */
    OrderDbModel[] queryByMark(String mark) {
        // String.valueOf turns a null mark into the text 'null', so the query then matches only a
        // stored 'null' mark.
        return queryWhere("WHERE mark=?", String.valueOf(mark));
    }

    /**
     * @return orders in table whose status is 2 or 3.
     */
    OrderDbModel[] queryDelivered() {
        return queryWhere("WHERE (status=2 OR status=3)");
    }

    /**
     * @return all the orders in table.
     */
    OrderDbModel[] queryAll() {
        // An empty clause leaves only the ORDER BY, so every row is returned.
        return queryWhere("");
    }

    /**
     * @return orders in table whose status is 2 or 0.
     */
    OrderDbModel[] queryUndelivered() {
        return queryWhere("WHERE (status=2 OR status=0)");
    }

    /**
     * @return a writable SQLiteDatabase instance
     */
    private SQLiteDatabase openWritable() {
        // Takes the write lock around the open call and releases it in finally; returns null if
        // opening throws SQLException, and the caller closes the connection.
        writeLock.lock();
        try {
            return SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            PayManager.LOG.e("Open database error: {0}", e.getMessage());
        } finally {
            writeLock.unlock();
        }
        return null;
    }

    /**
     * Inserts a new order into the table.
     *
     * @param order order
     */
    void insert(OrderDbModel order) {
        SQLiteDatabase db = openWritable();
        // Does nothing when setup failed or the connection is not usable.
        if (!ready || (null == db || !db.isOpen())) {
            return;
        }

        // On SQLException the transaction is not marked successful, so endTransaction rolls it
        // back and the order is not stored.
        db.beginTransaction();
        try {
            db.execSQL(insertSql, order.toValues());
            PayManager.LOG.d("Add a new OrderDbModel {0} in {1}: ", order, tableName);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    private SQLiteDatabase openReadable() {
        // The read lock lets several readers open at once, but not while the write lock is held;
        // returns null if opening throws.
        readLock.lock();
        try {
            return SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            PayManager.LOG.e("Open database error: {0}", e.getMessage());
        } finally {
            readLock.unlock();
        }
        return null;
    }

    /**
     * Queries orders matching the given WHERE clause, newest first.
     */
    private OrderDbModel[] queryWhere(String sqlWhere, String... selectionArgs) {
        // Returned when the table is not ready, the connection is not usable, or no cursor comes
        // back.
        final OrderDbModel[] rows = new OrderDbModel[0];
        SQLiteDatabase database = openReadable();
        if (!ready || null == database || !database.isOpen()) {
            return rows;
        }
        // The parts are joined with spaces; queryByMark, for example, runs 'SELECT * FROM <table>
        // WHERE mark=? ORDER BY createAt DESC' with the mark bound to the placeholder.
        Cursor cursor = database.rawQuery(selectSql + " " + sqlWhere + " " + orderSql, selectionArgs);
        PayManager.LOG.v("Query Model: {0}", selectSql + " " + sqlWhere + " " + orderSql);
        if (null != cursor) {
            // Sized from the cursor count and filled in cursor order, one OrderDbModel per row.
            OrderDbModel[] recorders = new OrderDbModel[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                recorders[i] = OrderDbModel.fromCursor(cursor);
                i++;
            }
            cursor.close();
            database.close();
            return recorders;
        }
        database.close();
        return rows;
    }

    /**
     * Deletes the specific order.
     *
     * @param payId pay id
     */
    void deleteByPayId(String payId) {
        SQLiteDatabase db = openWritable();
        if (!ready || (null == db || !db.isOpen())) {
            return;
        }

        db.beginTransaction();
        try {
            PayManager.LOG.v("Delete an OrderDbModel: " + payId);
            // A payId with no matching row deletes nothing and raises no error.
            db.delete(tableName, "payId=?", new String[]{payId});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Query orders by status.
     *
     * @return Specific orders identified by status
     */
    OrderDbModel[] queryByStatus(int status) {
        // status is an int, so it is written straight into the clause instead of being bound.
        return queryWhere("WHERE status=" + status);
    }

    /**
     * Updates the status of order.
     *
     * @param payId pay flow sn
     * @param status status
     */
    void updateStatus(String payId, int status, int deliverState) {
        SQLiteDatabase db = openWritable();
        if (!ready || (null == db || !db.isOpen())) {
            return;
        }

        // Only status and deliverState change; the other columns of the row keep their values.
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("deliverState", deliverState);

        db.beginTransaction();
        try {
            PayManager.LOG.v("Update OrderDbModel in {0}: {1}, {2}", tableName, payId, status);
            // Matches by payId, so given the primary key at most one row changes, and an unknown
            // payId changes none.
            db.update(tableName, values, "payId=?", new String[]{payId});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        db.close();
    }
}
