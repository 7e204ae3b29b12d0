/*
 * Opens the local database file mileage.db at schema version 1 and, when the file is first
 * created, builds the user, config and mileage tables that DBDao reads and writes.
 */
package com.pridanor.rocketskates.app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "mileage.db";
    private static final int version = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, version);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not yet exist, so edits to
     * these statements reach only fresh installs while version stays 1.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.i("AppService", "SQLiteDatabase.onCreate");
        // SQLite does not enforce the lengths in these types, so imgUrl varchar(10) still holds
        // full URLs; the column order here sets the cursor indexes that findAll reads.
        String sql = "create table user(userId varchar(50) primary key," +
                "createTime date," +
                "updateTime date," +
                "lat varchar(20)," +
                "lng varchar(20)," +
                "username varchar(50)," +
                "email varchar(50)," +
                "point int(10)," +
                "mileage float(10)," +
                "deviceType int," +
                "imgUrl varchar(10),"+
                "shareEmail int(10))";
        String configSql="create table config(configId varchar(10)," +
                "createTime date," +
                "updateTime date," +
                "currentTime varchar(20))";
        db.execSQL(sql);
        db.execSQL(configSql);
        String mileageSql = "create table mileage(serialnumber varchar(20) not null , " +
                "mileage float(20) not null " +
                ");";
        db.execSQL(mileageSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
