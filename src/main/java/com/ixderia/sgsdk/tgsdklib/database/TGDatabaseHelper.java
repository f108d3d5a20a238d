/*
 * setup must run once before getInstance returns anything but null. Each addNewShowAD inserts one
 * row with the ad name and time, and getShowADTimes counts all rows. Nothing here deletes rows, so
 * the count only grows.
 */
package com.ixderia.sgsdk.tgsdklib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps every reward or video ad shown, so the preload and fill-rate reports can send how many
 * ads this user has seen.
 */
public class TGDatabaseHelper extends SQLiteOpenHelper {
    private static TGDatabaseHelper instance = null;

    /**
     * Synchronized so concurrent first calls create a single helper; the application context
     * avoids holding an activity, and later calls are ignored.
     */
    public static synchronized void setup(Context context) {
        if (instance == null) {
            instance = new TGDatabaseHelper(context.getApplicationContext());
        }
    }

    public static TGDatabaseHelper getInstance() {
        return instance;
    }

    private TGDatabaseHelper(Context context) {
        super(context, "tgsdk.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE showad (id INTEGER PRIMARY KEY AUTOINCREMENT, adname TEXT, showtime INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addNewShowAD(String adName) {
        ContentValues values = new ContentValues();
        values.put("adname", adName);
        // Stored as Unix seconds.
        values.put("showtime", System.currentTimeMillis() / 1000);
        getWritableDatabase().insert("showad", null, values);
    }

    /**
     * Counts every row, whatever adname it holds.
     */
    public long getShowADTimes() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "showad");
    }
}
