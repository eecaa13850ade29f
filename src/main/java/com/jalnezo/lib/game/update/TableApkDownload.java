/*
 * Maps rows of the download_task SQLite table to objects that are read but never changed after
 * loading. Static methods create and drop the table, insert a task, update its install and status
 * flags, look tasks up and delete them, each time through a database taken from the given
 * AppDbHelper. Instances come only from generateBeanFromCursor, because the constructor is
 * private. The reference id and the task time are stored as text and parsed back into longs. Each
 * query returns the first matching row, or null when there is none.
 */
package com.jalnezo.lib.game.update;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.pelletia.nanive.crossplatform.LogUtil;

public class TableApkDownload {
    public static final String TABLE_NAME = "download_task";
    /**
     * The reference id and time columns are declared as text; values are written with
     * String.valueOf and read back with Long.parseLong.
     */
    private static final String COLUMN_REFERENCEID = "referenceid";
    private static final String COLUMN_TASKTIME = "millitime";
    private static final String COLUMN_INSTALL = "install";
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_LOCAL_URI = "fileuri";
    private static final String COLUMN_GAME_PKG = "gamepkg";

    /** 下载中 **/
    public static final int STATUS_RUNNING = 0;

    /** 下载完成 **/
    public static final int STATUS_FINISH = 1;

    /** 不同意安装 **/
    public static final int INSTALL_DISAGREE = 0;

    /** 同意安装 **/
    public static final int INSTALL_AGREE = 1;

    /**
     * -1 stays when the stored reference id is empty, and the >= 0 guard in del then skips the
     * delete.
     */
    private long referenceId = -1;
    private long taskTime;
    private int install;
    private int status;
    private String loaclUri;
    private String gamePkg;

    /**
     * Private so that only generateBeanFromCursor builds instances, always from a database row.
     */
    private TableApkDownload() {
        // no construct action
    }

    public long getReferenceId() {
        return referenceId;
    }

    public long getTaskTime() {
        return taskTime;
    }

    public int getInstall() {
        return install;
    }

    public int getStatus() {
        return status;
    }

    public String getLoaclUri() {
        return loaclUri;
    }

    public String getGamePkg() {
        return gamePkg;
    }

    /** <创建表格> **/
    public static void creatTable(SQLiteDatabase db) {
        StringBuilder strBuf = new StringBuilder();
        // "if not exists" lets this run again without error; _id is the real key, and referenceid
        // has no unique constraint, so rows can share an id.
        strBuf.append("create table if not exists ").append(TABLE_NAME).append(" ");
        strBuf.append("(_id integer primary key autoincrement, ");
        strBuf.append(COLUMN_REFERENCEID).append(" text, ");
        strBuf.append(COLUMN_INSTALL).append(" smallint, ");
        strBuf.append(COLUMN_STATUS).append(" smallint, ");
        strBuf.append(COLUMN_LOCAL_URI).append(" text, ");
        strBuf.append(COLUMN_GAME_PKG).append(" text, ");
        strBuf.append(COLUMN_TASKTIME).append(" text)");
        final String sqlStr = strBuf.toString();
        db.execSQL(sqlStr);
    }

    /** <删除表格> **/
    public static void dropTable(SQLiteDatabase db) {
        // Unlike creatTable this has no "if exists", so the table must exist when it is called.
        final String sqlStr = String.format("drop table %s", TABLE_NAME);
        db.execSQL(sqlStr);
    }

    /** <添加任务> **/
    public static void addTask(AppDbHelper dbHelper, long referenceId, String localUri, String gamePkg) {
        // A negative id is ignored and nothing is written; a new row starts as install agreed and
        // running, stamped with the current time in milliseconds as text.
        if (referenceId >= 0) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_REFERENCEID, String.valueOf(referenceId));
                cv.put(COLUMN_TASKTIME, String.valueOf(System.currentTimeMillis()));
                cv.put(COLUMN_INSTALL, INSTALL_AGREE);
                cv.put(COLUMN_STATUS, STATUS_RUNNING);
                cv.put(COLUMN_LOCAL_URI, localUri);
                cv.put(COLUMN_GAME_PKG, gamePkg);
                database.insert(TABLE_NAME, null, cv);
            }
        }
    }

    /** <更新属性：install> **/
    public static void updateInstallEnable(AppDbHelper dbHelper, boolean isEnable) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        if (database != null) {
            int enable = isEnable ? INSTALL_AGREE : INSTALL_DISAGREE;
            StringBuilder strBuf = new StringBuilder();
            strBuf.append("update ").append(TABLE_NAME);
            // There is no where clause, so the install flag is set on every row in the table.
            strBuf.append(" set ").append(COLUMN_INSTALL).append("=").append(enable);
            database.execSQL(strBuf.toString());
        }
    }

    /** <更新属性：status> **/
    public static void updateStatusByReferenceId(AppDbHelper dbHelper, long referenceId, boolean isFinish) {
        if (referenceId >= 0) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                int status = isFinish ? STATUS_FINISH : STATUS_RUNNING;
                StringBuilder strBuf = new StringBuilder();
                strBuf.append("update ").append(TABLE_NAME).append(" set ");
                // The id is written as a bare number; because the column has TEXT affinity, SQLite
                // compares it as text, so 42 matches the stored '42'.
                strBuf.append(COLUMN_STATUS).append(" = ").append(status).append(" where ");
                strBuf.append(COLUMN_REFERENCEID).append(" = ").append(referenceId);
                database.execSQL(strBuf.toString());
            }
        }
    }

    /** <根据referenceId获取对应的对象> **/
    public static TableApkDownload queryByReferenceId(AppDbHelper dbHelper, long referenceId) {
        TableApkDownload task = null;
        if (referenceId >= 0) {
            // A writable database is used even though this only reads.
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                StringBuilder strBuf = new StringBuilder();
                strBuf.append("select * from ").append(TABLE_NAME).append(" ");
                strBuf.append("where ").append(COLUMN_REFERENCEID).append(" = ").append(referenceId);
                Cursor cursor = database.rawQuery(strBuf.toString(), null);
                if (cursor != null) {
                    // Only the first matching row is read, and if several rows share the id,
                    // nothing in the query fixes which one comes first.
                    if (cursor.moveToNext()) {
                        task = generateBeanFromCursor(cursor);
                    }
                    cursor.close();
                }
            }
        }
        return task;
    }

    /** <根据Pkg获取对应的对象> **/
    public static TableApkDownload queryByPackageName(AppDbHelper dbHelper, String packageName) {
        TableApkDownload task = null;
        // A null or empty package name returns null without running a query.
        if (!TextUtils.isEmpty(packageName)) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                StringBuilder strBuf = new StringBuilder();
                strBuf.append("select * from ").append(TABLE_NAME).append(" ");
                strBuf.append("where ").append(COLUMN_GAME_PKG).append(" = ?");
                // The package name is bound as a parameter and not pasted into the SQL string.
                Cursor cursor = database.rawQuery(strBuf.toString(), new String[]{packageName});
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        task = generateBeanFromCursor(cursor);
                    }
                    cursor.close();
                }
            }
        }
        return task;
    }

    /** <获取未安装的下载任务> **/
    public static TableApkDownload queryUninstallTask(AppDbHelper dbHelper) {
        TableApkDownload task = null;
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        if (database != null) {
            StringBuilder strBuf = new StringBuilder();
            strBuf.append("select * from ").append(TABLE_NAME).append(" where ");
            // Picks the newest finished task; since millitime is text, the order is by string,
            // which matches numeric order while all the stamps have the same number of digits.
            strBuf.append(COLUMN_STATUS).append(" = ").append(STATUS_FINISH).append(" order by ");
            strBuf.append(COLUMN_TASKTIME).append(" desc ");
            strBuf.append("limit 1");
            Cursor cursor = database.rawQuery(strBuf.toString(), null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    task = generateBeanFromCursor(cursor);
                }
                cursor.close();
            }
        }
        return task;
    }

    /** <根据referenceId删除任务> **/
    public static void delByReferenceId(AppDbHelper dbHelper, long referenceId) {
        if (referenceId >= 0) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                // The id is bound as a string, which matches the text column exactly.
                String where = String.format("%s = ?", COLUMN_REFERENCEID);
                database.delete(TABLE_NAME, where, new String[]{String.valueOf(referenceId)});
            }
        }
    }

    /** <根据对象删除任务> **/
    public void del(AppDbHelper dbHelper) {
        // Uses the reference id loaded from the row; an instance left at -1 deletes nothing.
        if (referenceId >= 0) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                String where = String.format("%s = ?", COLUMN_REFERENCEID);
                database.delete(TABLE_NAME, where, new String[]{String.valueOf(referenceId)});
            }
        }
    }

    /** <更新下载状态> **/
    public void updateStatus(AppDbHelper dbHelper, boolean isFinish) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        if (database != null) {
            // Same update as updateStatusByReferenceId, but for this instance's own reference id.
            int status = isFinish ? STATUS_FINISH : STATUS_RUNNING;
            StringBuilder strBuf = new StringBuilder();
            strBuf.append("update ").append(TABLE_NAME).append(" set ");
            strBuf.append(COLUMN_STATUS).append(" = ").append(status).append(" where ");
            strBuf.append(COLUMN_REFERENCEID).append(" = ").append(referenceId);
            database.execSQL(strBuf.toString());
        }
    }

    /** <从Cursor对象中构建Bean> **/
    private static TableApkDownload generateBeanFromCursor(Cursor cursor) {
        TableApkDownload task = null;
        String referenceId = cursor.getString(cursor.getColumnIndex(COLUMN_REFERENCEID));
        String taskTime = cursor.getString(cursor.getColumnIndex(COLUMN_TASKTIME));
        try {
            task = new TableApkDownload();
            // An empty text value leaves the defaults, -1 for the reference id and 0 for the time.
            if (!referenceId.isEmpty()) {
                task.referenceId = Long.parseLong(referenceId);
            }
            if (!taskTime.isEmpty()) {
                task.taskTime = Long.parseLong(taskTime);
            }
            task.install = cursor.getInt(cursor.getColumnIndex(COLUMN_INSTALL));
            task.status = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
            task.loaclUri = cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_URI));
            task.gamePkg = cursor.getString(cursor.getColumnIndex(COLUMN_GAME_PKG));
        } catch (NumberFormatException e) {
            LogUtil.log(e);
            task = null;
        }
        return task;
    }
}
