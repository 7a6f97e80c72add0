/*
 * Gives the app one shared object for running SQL against the database that SQLiteHelper opens.
 * getInstance keeps a single operator and builds a new one, with a new helper, when
 * MyApplication.getInstance() returns a different object. Insert, update and delete all pass the
 * statement and its bound arguments to execSQL. Queries go through rawQuery and hand the open
 * Cursor to the caller, who must close it.
 */
package com.fb.antiloss.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fb.antiloss.MyApplication;

/**
 * Runs SQL on the app's database with bound arguments. The helper is opened on first use with the
 * application context, and again when the application instance changes.
 */
public class SQLiteOperater {

    private static SQLiteOperater sInstance;
    private final MyApplication mApplication;
    private final SQLiteHelper mHelper;

    private SQLiteOperater() {
        mApplication = MyApplication.getInstance();
        mHelper = new SQLiteHelper(mApplication);
    }

    public static synchronized SQLiteOperater getInstance() {
        // The check compares the two application objects by identity, not with equals.
        if (sInstance == null || sInstance.mApplication != MyApplication.getInstance()) {
            sInstance = new SQLiteOperater();
        }
        return sInstance;
    }

    private SQLiteDatabase db() {
        // getWritableDatabase opens or creates the database on its first call; later calls return
        // the database already open.
        return mHelper.getWritableDatabase();
    }

    public void insertBySql(String sql, String[] args) {
        db().execSQL(sql, args);
    }

    public void updateBySql(String sql, String[] args) {
        db().execSQL(sql, args);
    }

    public void deleteBySql(String sql, String[] args) {
        db().execSQL(sql, args);
    }

    public Cursor queryBySql(String sql, String[] args) {
        return db().rawQuery(sql, args);
    }
}
