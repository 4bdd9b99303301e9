/*
 * Wraps the SQLite database reports.db, which holds one table, iot_reports, with a row per stored
 * report: DropBox id, log path, process, upload state, time, software version, tag, ua string and
 * count. open() must run before any other method, because it creates the helper and the writable
 * handle they all use, and close() releases them. A change of DATABASE_VERSION in either direction
 * drops and recreates the table, losing every row. The state and single-row queries return cursors
 * already moved to their first row.
 */
package com.draberen.iot.crashreport.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {
    static final String TAG = "CrashReportIOT" + DBAdapter.class.getSimpleName();

    public static final String DB_NAME = "reports.db";

    // custom defined columns
    public final static String DB_IOT_REPORTS = "iot_reports";
    public final static String DB_IOT_REPORTS_ID = "_id";
    public final static String DB_IOT_REPORTS_DROPBOX = "dropbox_id";
    public final static String DB_IOT_REPORTS_LOGPATH = "logpath";
    public final static String DB_IOT_REPORTS_PROCESS = "process";
    public final static String DB_IOT_REPORTS_STATE = "state";
    public final static String DB_IOT_REPORTS_TIMESTAMP = "timestamp";
    public final static String DB_IOT_REPORTS_SWVERSION = "sw_version";
    public final static String DB_IOT_REPORTS_TAG = "tag";
    public final static String DB_IOT_REPORTS_UA = "ua";
    public final static String DB_IOT_REPORTS_COUNT = "count";

    // fill the Column[] for sqlite query().
    private static String[] iot_reports_columns = new String[] { DB_IOT_REPORTS_ID, DB_IOT_REPORTS_DROPBOX,
            DB_IOT_REPORTS_LOGPATH, DB_IOT_REPORTS_PROCESS, DB_IOT_REPORTS_STATE, DB_IOT_REPORTS_TIMESTAMP,
            DB_IOT_REPORTS_SWVERSION, DB_IOT_REPORTS_TAG, DB_IOT_REPORTS_UA, DB_IOT_REPORTS_COUNT };

    /**
     * Changing this value triggers onUpgrade or onDowngrade on existing installs, and both discard
     * every stored report.
     */
    public static final int DATABASE_VERSION = 2;

    /**
     * The defaults match IOTDataReport's own: state READY_TO_UPLOAD (the enum name, through string
     * concatenation), timestamp 0, sw_version unknown, tag CUSTOM_INFO and count 1. logpath and
     * process must be supplied, and "if not exists" makes a repeated run harmless.
     */
    private static final String DATABASE_IOT_REPORTS_CREATE = "create table if not exists " + DB_IOT_REPORTS + "("
            + DB_IOT_REPORTS_ID + " integer primary key autoincrement," + DB_IOT_REPORTS_DROPBOX
            + " text default null," + DB_IOT_REPORTS_LOGPATH + " text not null," + DB_IOT_REPORTS_PROCESS
            + " text not null," + DB_IOT_REPORTS_STATE + " text not null default '" + IOTDataReport.State.READY_TO_UPLOAD + "',"
            + DB_IOT_REPORTS_TIMESTAMP + " long not null default 0," + DB_IOT_REPORTS_SWVERSION
            + " text not null default 'unknown'," + DB_IOT_REPORTS_TAG
            + " text not null default 'CUSTOM_INFO'," + DB_IOT_REPORTS_UA + " text default null,"
            + DB_IOT_REPORTS_COUNT + " int default 1"
            + ");";

    private final Context mCtx;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * SQLiteOpenHelper calls onCreate only when reports.db does not exist yet.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, DATABASE_IOT_REPORTS_CREATE);
            // create iot_reports table
            db.execSQL(DATABASE_IOT_REPORTS_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // The table is dropped and recreated instead of migrated, so any version change loses
            // all rows.
            dropTable(db);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // Same statement as dropTable.
            db.execSQL("DROP TABLE IF EXISTS " + DB_IOT_REPORTS);
            onCreate(db);
        }
    }

    private static void dropTable(SQLiteDatabase pDb) {
        pDb.execSQL("DROP TABLE IF EXISTS " + DB_IOT_REPORTS);
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public DBAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the report engine database. If it cannot be opened, try to create a
     * new instance of the database. If it cannot be created, throw an exception
     * to signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public DBAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        // getWritableDatabase creates or upgrades the file on first use, so schema changes take
        // effect here.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    // ----------------------------------- iot_reports table ----------------
    public long insertIOTReport(String dropboxid, String logpath, String process, String state, long timestamp,
            String sw_version, String tag, String ua, int count) {
        // Every column is given explicitly, so the table defaults never apply here. A null logpath
        // or process breaks a not null rule, and insert then returns -1 instead of a row id.
        ContentValues initialValues = new ContentValues();
        initialValues.put(DB_IOT_REPORTS_DROPBOX, dropboxid);
        initialValues.put(DB_IOT_REPORTS_LOGPATH, logpath);
        initialValues.put(DB_IOT_REPORTS_PROCESS, process);
        initialValues.put(DB_IOT_REPORTS_STATE, state);
        initialValues.put(DB_IOT_REPORTS_TIMESTAMP, timestamp);
        initialValues.put(DB_IOT_REPORTS_SWVERSION, sw_version);
        initialValues.put(DB_IOT_REPORTS_TAG, tag);
        initialValues.put(DB_IOT_REPORTS_UA, ua);
        initialValues.put(DB_IOT_REPORTS_COUNT, count);
        return mDb.insert(DB_IOT_REPORTS, null, initialValues);
    }

    public boolean updateIOTReport(long rowId, String dropboxid, String logpath, String process, String state,
            long timestamp, String sw_version, String tag, String ua, int count) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(DB_IOT_REPORTS_DROPBOX, dropboxid);
        updateValues.put(DB_IOT_REPORTS_LOGPATH, logpath);
        updateValues.put(DB_IOT_REPORTS_PROCESS, process);
        updateValues.put(DB_IOT_REPORTS_STATE, state);
        updateValues.put(DB_IOT_REPORTS_TIMESTAMP, timestamp);
        updateValues.put(DB_IOT_REPORTS_SWVERSION, sw_version);
        updateValues.put(DB_IOT_REPORTS_TAG, tag);
        updateValues.put(DB_IOT_REPORTS_UA, ua);
        updateValues.put(DB_IOT_REPORTS_COUNT, count);
        // Overwrites every column of one row; returns true when a row matched the id and false for
        // an unknown id.
        return (mDb.update(DB_IOT_REPORTS, updateValues, DB_IOT_REPORTS_ID + "=" + rowId, null) > 0);
    }

    public boolean deleteIOTReport(long rowId) {
        // True only if a row with this id existed and was removed.
        return mDb.delete(DB_IOT_REPORTS, DB_IOT_REPORTS_ID + "=" + rowId, null) > 0;
    }

    public Cursor fetchAllIOTReports() {
        // Returns all rows, oldest id first, with the cursor left before the first row, so callers
        // step forward themselves.
        return mDb.query(DB_IOT_REPORTS, iot_reports_columns, null, null, null, null, DB_IOT_REPORTS_ID, null);
    }


    private boolean checkColumnExist(SQLiteDatabase db, String tablename, String columnname) {
        Cursor cursor = null;
        boolean result = false;
        try {
            cursor = db.rawQuery("SELECT * FROM " + tablename + " LIMIT 0", null);
            if (cursor != null) {
                result = (cursor.getColumnIndex(columnname) != -1);
            }
        } catch (Exception e) {
            Log.e(TAG, "checkColumnExists..." + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds a selection such as state in ('READY_TO_UPLOAD','ARCHIVED_FULL') from enum names, so
     * stored state text must match a name exactly. With null or no states the selection is null
     * and every row is returned. Results are distinct and sorted newest timestamp first.
     */
    public Cursor fetchIOTReportsByState(IOTDataReport.State... states) throws Exception {
        StringBuilder selectionBuilder = null;
        if (states != null && states.length > 0) {
            selectionBuilder = new StringBuilder(DB_IOT_REPORTS_STATE);
            selectionBuilder.append(" in (");
            for (int i = 0; i < states.length; i++) {
                if (i != 0) {
                    selectionBuilder.append(",");
                }
                selectionBuilder.append("'");
                selectionBuilder.append(states[i].name());
                selectionBuilder.append("'");
            }
            selectionBuilder.append(")");
        }

        Cursor mCursor = mDb.query(true, DB_IOT_REPORTS, iot_reports_columns,
                selectionBuilder != null ? selectionBuilder.toString() : null, null, null, null,
                DB_IOT_REPORTS_TIMESTAMP + " desc", null);
        if (mCursor != null) {
            // For an empty result moveToFirst fails and the cursor stays empty, so callers should
            // check the count or position before reading.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor fetchIOTReport(long id) throws SQLException {
        // The id is the primary key, so at most one row comes back.
        Cursor mCursor =
                mDb.query(true, DB_IOT_REPORTS, iot_reports_columns, DB_IOT_REPORTS_ID + "=" + id, null, null, null,
                        null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Changes only the state column; pass an IOTDataReport.State name so that
     * fetchIOTReportsByState can find the row again.
     */
    public boolean updateIOTReportState(long rowId, String state) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(DB_IOT_REPORTS_STATE, state);
        return (mDb.update(DB_IOT_REPORTS, updateValues, DB_IOT_REPORTS_ID + "=" + rowId, null) > 0);
    }

}
