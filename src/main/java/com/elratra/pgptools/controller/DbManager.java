/*
 * Stores the keyserver list in a local SQLite table. Each public operation is queued on the shared
 * executor and runs under a lock on this helper, so only one touches the database at a time. It
 * reports through a DataCallback on that worker thread and closes the database when done, so the
 * next call reopens it. The table is created on first open; onUpgrade does nothing.
 */
package com.elratra.pgptools.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elratra.pgptools.model.KeyServerBean;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class DbManager extends SQLiteOpenHelper implements DbManagerI {

    private static final String TAG = DbManager.class.getSimpleName();

    public static final String TEXT_TYPE = "text";
    public static final String INTEGER_TYPE = "integer";
    public static int DB_VERSION = 1;
    public static final String DB_NAME = "SplitcloudDb";

    private ThreadPoolExecutor executor;

    public DbManager(Context context, ThreadPoolExecutor executor) {
        // With version 1 and an empty onUpgrade, onCreate runs only when the database file does
        // not yet exist.
        super(context, DB_NAME, null, DB_VERSION);
        this.executor = executor;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createKeyserverTable(sqLiteDatabase);
    }


    /**
     * URL is unique, so it is the column insertOrReplaceKeyServer conflicts on; the other columns
     * are plain text and may be null. The "if not exists" clause keeps a second run from failing.
     */
    private void createKeyserverTable(SQLiteDatabase sqLiteDatabase) {
        StringBuilder query = new StringBuilder();
        query.append("create table if not exists ").
                append(KeyServerBean.TABLE_NAME).append(" (").append(KeyServerBean.ID).append(" ").
                append(INTEGER_TYPE).append(" primary key autoincrement,")
                .append(KeyServerBean.URL).append(" ").append(TEXT_TYPE).append(" unique,")
                .append(KeyServerBean.DOMAIN_COMPONENT).append(" ").append(TEXT_TYPE).append(",")
                .append(KeyServerBean.USER_ID).append(" ").append(TEXT_TYPE).append(",")
                .append(KeyServerBean.PASSWORD).append(" ").append(TEXT_TYPE).append(",")
                .append(KeyServerBean.ORGANIZATION_UNIT).append(" ").append(TEXT_TYPE).append(",")
                .append(KeyServerBean.COMMON_NAME).append(" ").append(TEXT_TYPE)
                .append(");");
        sqLiteDatabase.execSQL(query.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    @Override
    public void getKeyserversList(final String url, final DataCallback<List<KeyServerBean>> listDataCallback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The lock keeps one task from closing the database while another queued task is
                // still reading or writing it.
                synchronized (DbManager.this) {
                    Cursor cursor = null;
                    try {
                        // A null url selects every row; otherwise only rows whose _url equals it.
                        if (url == null) {
                            cursor = getReadableDatabase().rawQuery("select * from _key_server", null);
                        } else {
                            cursor = getReadableDatabase().rawQuery("select * from _key_server where _url = ?", new String[]{url});
                        }
                        LinkedList<KeyServerBean> keyServerBeanList = fetchKeyServerList(cursor);
                        // success is called inside the try, so an exception thrown by the callback
                        // itself is delivered to its error method. The callback must be non-null
                        // here, unlike in the two write methods.
                        listDataCallback.success(keyServerBeanList);
                    } catch (Exception e) {
                        listDataCallback.error(e);
                    } finally {
                        try {
                            // Closing after every call means each operation opens the database
                            // afresh; failures while closing are only logged.
                            cursor.close();
                            getReadableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void insertOrReplaceKeyServer(final List<KeyServerBean> keyServerBeanlist, final DataCallback<?> dataCallback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DbManager.this) {
                    try {
                        // Each bean is inserted on its own without a transaction: if the third row
                        // fails, the first two stay written and the callback gets error.
                        for (KeyServerBean keyServerBean : keyServerBeanlist) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(KeyServerBean.URL, keyServerBean.getUrl());
                            contentValues.put(KeyServerBean.COMMON_NAME, keyServerBean.getCommonName());
                            contentValues.put(KeyServerBean.DOMAIN_COMPONENT, keyServerBean.getDomainComponent());
                            contentValues.put(KeyServerBean.ORGANIZATION_UNIT, keyServerBean.getOrganizationUnit());
                            contentValues.put(KeyServerBean.PASSWORD, keyServerBean.getPassword());
                            contentValues.put(KeyServerBean.USER_ID, keyServerBean.getUserId());
                            // With CONFLICT_REPLACE, a URL already present has its old row deleted
                            // and a new one inserted, so a new id is assigned and null fields here
                            // replace any old values.
                            getWritableDatabase().insertWithOnConflict(KeyServerBean.TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                        // The callback is optional; with null, outcomes are only logged.
                        if (dataCallback != null)
                            dataCallback.success(null);
                    } catch (Exception e) {
                        Core.writeLogError(TAG, e);
                        if (dataCallback != null)
                            dataCallback.error(e);
                    } finally {
                        try {
                            getWritableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads each column by name, so column order does not matter; the id column is not read. An
     * empty cursor gives an empty list, not null.
     */
    private LinkedList<KeyServerBean> fetchKeyServerList(Cursor cursor) throws Exception {
        LinkedList<KeyServerBean> keyServerBeanList = new LinkedList<>();
        if (cursor.moveToFirst()) {
            do {
                KeyServerBean keyServerBean = new KeyServerBean();
                keyServerBean.setUrl(cursor.getString(cursor.getColumnIndex(KeyServerBean.URL)));
                keyServerBean.setCommonName(cursor.getString(cursor.getColumnIndex(KeyServerBean.COMMON_NAME)));
                keyServerBean.setDomainComponent(cursor.getString(cursor.getColumnIndex(KeyServerBean.DOMAIN_COMPONENT)));
                keyServerBean.setOrganizationUnit(cursor.getString(cursor.getColumnIndex(KeyServerBean.ORGANIZATION_UNIT)));
                keyServerBean.setUserId(cursor.getString(cursor.getColumnIndex(KeyServerBean.USER_ID)));
                keyServerBean.setPassword(cursor.getString(cursor.getColumnIndex(KeyServerBean.PASSWORD)));

                keyServerBeanList.add(keyServerBean);
            } while (cursor.moveToNext());
        }
        return keyServerBeanList;
    }

    /**
     * Deletes rows whose _url equals url; when none match, success is still reported.
     */
    @Override
    public void removeKeyServer(final String url, final DataCallback<Void> dataCallback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DbManager.this) {
                    try {
                        getWritableDatabase().delete(KeyServerBean.TABLE_NAME, "_url = ?", new String[]{url});
                        if (dataCallback != null)
                            dataCallback.success(null);
                    } catch (Exception e) {
                        Core.writeLogError(TAG, e);
                        if (dataCallback != null)
                            dataCallback.error(e);
                    } finally {
                        try {
                            getWritableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }
        });
    }
}
