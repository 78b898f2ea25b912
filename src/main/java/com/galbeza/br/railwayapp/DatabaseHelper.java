package com.galbeza.br.railwayapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

// The local fare table that the offline fare query reads and Download Update fills.
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "railway_fare.db";
    public static final String TABLE_NAME = "fare_table";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (ID INTEGER PRIMARY KEY, TRAIN_NO TEXT, TRAIN_NAME TEXT,"
                + " STATION_FROM TEXT, STATION_TO TEXT, OFF_DAY TEXT, DPT_TIME TEXT, CLASS TEXT, FARE INTEGER,"
                + " STATUS TEXT, SN INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    // A row downloaded again under the same ID replaces the old one.
    public boolean insertData(Integer ID, String TRAIN_NO, String TRAIN_NAME, String STATION_FROM, String STATION_TO, String OFF_DAY, String DPT_TIME, String CLASS, Integer FARE, String STATUS, Integer SN) {
        ContentValues values = new ContentValues();
        values.put("ID", ID);
        values.put("TRAIN_NO", TRAIN_NO);
        values.put("TRAIN_NAME", TRAIN_NAME);
        values.put("STATION_FROM", STATION_FROM);
        values.put("STATION_TO", STATION_TO);
        values.put("OFF_DAY", OFF_DAY);
        values.put("DPT_TIME", DPT_TIME);
        values.put("CLASS", CLASS);
        values.put("FARE", FARE);
        values.put("STATUS", STATUS);
        values.put("SN", SN);
        return getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public Cursor getAlldata() {
        return getWritableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME, null);
    }

    // Deletes the row with that ID, or every row when the ID is empty; returns how many went.
    public Integer deleteData(String ID) {
        if (ID.isEmpty()) {
            return getWritableDatabase().delete(TABLE_NAME, "1", null);
        }
        return getWritableDatabase().delete(TABLE_NAME, "ID = ?", new String[]{ID});
    }

    public List<String> getFareStation() {
        return query("--Select station from--", "SELECT DISTINCT STATION_FROM FROM " + TABLE_NAME + " ORDER BY STATION_FROM");
    }

    public List<String> getFareStationTo(String STATION_FROM) {
        return query("--Select station to--", "SELECT DISTINCT STATION_TO FROM " + TABLE_NAME
                + " WHERE STATION_FROM = ? ORDER BY STATION_TO", STATION_FROM);
    }

    // The trains between two stations, as TRAIN_NO-TRAIN_NAME.
    public List<String> getFareTrain(String STATION_FROM, String STATION_TO) {
        return query(null, "SELECT DISTINCT TRAIN_NO || '-' || TRAIN_NAME FROM " + TABLE_NAME
                + " WHERE STATION_FROM = ? AND STATION_TO = ? ORDER BY TRAIN_NO", STATION_FROM, STATION_TO);
    }

    // Each class of the train between two stations with its fare, a line each.
    public String getTicketFare(String STATION_FROM, String STATION_TO, String TRAIN_NO) {
        return TextUtils.join("\n", query(null, "SELECT CLASS || ': ' || FARE FROM " + TABLE_NAME
                + " WHERE STATION_FROM = ? AND STATION_TO = ? AND TRAIN_NO = ? ORDER BY SN", STATION_FROM, STATION_TO, TRAIN_NO));
    }

    // The first column of each row, after the prompt when there is one.
    private List<String> query(String prompt, String sql, String... args) {
        List<String> list = new ArrayList<>();
        if (prompt != null) {
            list.add(prompt);
        }
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        return list;
    }
}
