/*
 * Creates the app's SQLite database with its three tables on first open, through Android's
 * SQLiteOpenHelper.
 */
package com.fb.antiloss.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which here runs no statements.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "shuku.db";
    private static String location_tb_sql = "CREATE TABLE location_tb (id integer primary key autoincrement,latitude text,lontitude text,address text,time text,name text,deviceaddress text)";
    private static String lost_tb_sql = "CREATE TABLE lost_tb (id integer primary key autoincrement,latitude text,lontitude text,address text,time text,name text,deviceaddress text)";
    /**
     * address is unique, so each address has at most one settings row; the defaults fill the alert
     * settings of rows inserted with only address and name.
     */
    private static String ble_device_tb = "create table ble_device_tb(id integer primary key autoincrement,address varchar unique,name varchar,iconPath varchar,isAntilossOn boolean default true,isAntilossLightOn boolean default true,antilossVolume integer default 5,antilossRing integer default 0,isFindLightOn boolean default true,findVolume integer default 5,findRing integer default 0)";

    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet, creating all three tables in one pass.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(location_tb_sql);
        db.execSQL(lost_tb_sql);
        db.execSQL(ble_device_tb);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
