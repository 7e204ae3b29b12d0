/*
 * Copies Parse user records into a local SQLite database and reads them back as a mileage ranking.
 * initConf and updateConf keep a row in the config table whose configId is "initInfo", while
 * initUser and updateUser write the user table inside one transaction per call. getDeviceType
 * turns a user's list of device names into the deviceType code those two methods store. findAll
 * reads the user table back into LocalUser objects in descending mileage order. Each write method
 * opens its own DatabaseHelper and closes the database itself, while findAll works on a database
 * the caller opens and closes.
 */
package com.pridanor.rocketskates.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pridanor.rocketskates.app.data.model.LocalUser;
import com.pridanor.rocketskates.app.utils.DesUtils;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DBDao {
    private static  DBDao dao;
    /**
     * Creates the instance on the first call and returns that same one afterwards; only findAll
     * needs it, since every other method is static.
     */
    public static DBDao getInstence(){
        if(dao==null){
            dao=new DBDao();
        }
        return dao;
    }
    /**
     * String.matches tests the whole name. The first pattern needs R or TS followed by at least
     * one non-digit, so "RSX1" matches but "R1" does not; the Blink pattern needs B followed by a
     * non-digit.
     */
    private static final String ROCKETSKATES_DEVICE_NAME_PATTERN = "^(R|TS)\\D+.*";
    private static final String BLINK_DEVICE_NAME_PATTERN = "^B\\D+.*";

    /**
     * Puts hyphens in the time part as well as the date, so 14:05:09 is written as 14-05-09; every
     * method here shares this one static instance.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
    /**
     * currentTime is taken when the call is made, but the row is inserted later, from the
     * background callback, and only if the query for the most recently created ParseUser succeeds.
     * That user's creation and update times fill createTime and updateTime; on error nothing is
     * written.
     */
    public static void  initConf(Context context){
        final ContentValues cValue = new ContentValues();
        cValue.put("configId", "initInfo");
        cValue.put("currentTime", String.valueOf(new Date().getTime()));
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.orderByDescending("createdAt");
        query.getFirstInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if (e == null) {
                    cValue.put("createTime", sdf.format(parseUser.getCreatedAt()));
                    cValue.put("updateTime", sdf.format(parseUser.getUpdatedAt()));
                    // The helper is built inside the callback from the captured context, so the
                    // database is opened only after the query finishes.
                    DatabaseHelper database = new DatabaseHelper(context);
                    SQLiteDatabase dbWrite = database.getWritableDatabase();
                    // config has no key column, so each successful call adds another initInfo row
                    // rather than replacing the existing one.
                    dbWrite.insert("config", null, cValue);
                    dbWrite.close();
                }
            }
        });
    }
    /**
     * Refreshes currentTime on every config row whose configId is initInfo; if initConf has not
     * inserted one yet, no row changes.
     */
    public static void  updateConf(Context context){
        DatabaseHelper database = new DatabaseHelper(context);
        SQLiteDatabase dbWrite = database.getWritableDatabase();
        ContentValues cValue = new ContentValues();
        cValue.put("currentTime", String.valueOf(new Date().getTime()));
        String whereClause = "configId=?";
        String[] whereArgs = {"initInfo"};
        dbWrite.update("config", cValue, whereClause, whereArgs);
        dbWrite.close();
    }
    /**
     * A null list writes nothing. All rows go in one transaction: if any row throws, the catch
     * skips setTransactionSuccessful, and endTransaction then rolls back every row of this call.
     */
    public static void initUser(Context context, List<ParseUser> list) {
        if (list != null) {
            DatabaseHelper database = new DatabaseHelper(context);
            SQLiteDatabase db = database.getWritableDatabase();
            db.beginTransaction();
            try {

                    DesUtils utils = new DesUtils();
                for (int i = 0; i < list.size(); i++) {
                    ContentValues cValue = new ContentValues();
                    // userId, username and email are stored in the form DesUtils.encrypt returns,
                    // and findAll hands them back in that stored form.
                    cValue.put("userId", utils.encrypt(list.get(i).getObjectId()));
                    cValue.put("createTime", sdf.format(list.get(i).getCreatedAt()));
                    cValue.put("updateTime", sdf.format(list.get(i).getUpdatedAt()));
                    cValue.put("username", utils.encrypt(list.get(i).getUsername()));
                    cValue.put("email", utils.encrypt(list.get(i).getEmail()));
                    cValue.put("point", list.get(i).getInt("point"));
                    cValue.put("mileage", list.get(i).getInt("mileage"));
                    // The photo URL and the coordinates are put only when present; otherwise those
                    // columns stay null.
                    if (list.get(i).getParseFile("photo") != null) {
                        cValue.put("imgUrl", list.get(i).getParseFile("photo").getUrl());
                    }
                    if (list.get(i).getParseGeoPoint("geo") != null) {
                        cValue.put("lat", list.get(i).getParseGeoPoint("geo").getLatitude());
                        cValue.put("lng", list.get(i).getParseGeoPoint("geo").getLongitude());
                    }
                    cValue.put("deviceType", getDeviceType(list.get(i).getJSONArray("devices")));
                    cValue.put("shareEmail", list.get(i).getInt("shareEmail"));

                    // A userId that is already in the table makes insert fail for that row without
                    // throwing (it returns -1), so existing users keep their old values;
                    // updateUser uses replace instead.
                    db.insert("user", null, cValue);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            }
            db.endTransaction();
            db.close();
        }
    }

    // Returns 1 for RocketSkates, 2 for Blink, 3 for both, 0 for none
    public static int getDeviceType(JSONArray jsonArray) {
        // Each flag is set when any entry matches and is never added twice, so the sum works as a
        // code: for example ["RSX", "BX", "RSY"] gives 1 + 2 = 3. Empty strings are skipped, a
        // null array or an array with no match gives 0, and an entry that raises JSONException is
        // printed and skipped.
        int rocketSkatesType = 0;
        int blinkType = 0;
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    if (!"".equals(jsonArray.getString(i))) {
                        if (jsonArray.getString(i).matches(ROCKETSKATES_DEVICE_NAME_PATTERN)) {
                            rocketSkatesType = 1;
                        }
                        if (jsonArray.getString(i).matches(BLINK_DEVICE_NAME_PATTERN)) {
                            blinkType = 2;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return rocketSkatesType + blinkType;
    }
    /**
     * Builds the same row layout as initUser, but replace deletes any row with the same userId key
     * before inserting, so existing users are overwritten. Columns not put here, such as imgUrl
     * for a user without a photo, become null. A null list throws inside the try, is printed, and
     * nothing is committed.
     */
    public static void updateUser(Context context, List<ParseUser> list){
        DatabaseHelper database = new DatabaseHelper(context);
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            DesUtils utils = new DesUtils();
            for (int i = 0; i < list.size(); i++) {
                ContentValues cValue = new ContentValues();
                cValue.put("userId", utils.encrypt(list.get(i).getObjectId()));
                cValue.put("createTime", sdf.format(list.get(i).getCreatedAt()));
                cValue.put("updateTime", sdf.format(list.get(i).getUpdatedAt()));
                cValue.put("username", utils.encrypt(list.get(i).getUsername()));
                cValue.put("email", utils.encrypt(list.get(i).getEmail()));
                cValue.put("point", list.get(i).getInt("point"));
                cValue.put("mileage", list.get(i).getInt("mileage"));
                if (list.get(i).getParseFile("photo") != null) {
                    cValue.put("imgUrl", list.get(i).getParseFile("photo").getUrl());
                }
                if (list.get(i).getParseGeoPoint("geo") != null) {
                    cValue.put("lat", list.get(i).getParseGeoPoint("geo").getLatitude());
                    cValue.put("lng", list.get(i).getParseGeoPoint("geo").getLongitude());
                }
                cValue.put("deviceType", getDeviceType(list.get(i).getJSONArray("devices")));
                cValue.put("shareEmail",list.get(i).getInt("shareEmail"));
                db.replace("user", null, cValue);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.endTransaction();
        db.close();
    }
    /**
     * Returns null rather than an empty list when the user table has no rows. Columns are read by
     * position, which follows the column order of the create statement in DatabaseHelper (userId
     * at 0 through shareEmail at 11), so reordering those columns breaks this mapping. Only the
     * cursor is closed here.
     */
    public List<LocalUser> findAll(SQLiteDatabase db) {
        Cursor cursor = db.query("user", null, null, null, null, null, "mileage desc");
        List<LocalUser> list=null;
        if (cursor.moveToFirst()) {
            list = new ArrayList<LocalUser>();
            int i = 1;
            do {
                LocalUser localUser = new LocalUser();
                localUser.setUserId(cursor.getString(0));
                // lat and lng are read back as strings, matching their varchar columns.
                localUser.setLat(cursor.getString(3));
                localUser.setLng(cursor.getString(4));
                localUser.setUsername(cursor.getString(5));
                localUser.setDeviceType(cursor.getString(9));
                localUser.setEmail(cursor.getString(6));
                localUser.setImgUrl(cursor.getString(10));
                localUser.setMileage(cursor.getDouble(8));
                // The rank is the 1-based row position in mileage order, so two users with equal
                // mileage still get different ranks, such as 2 and 3.
                localUser.setRank(""+i);
                localUser.setPoint(cursor.getString(7));
                localUser.setShareEmail(cursor.getInt(11));
                list.add(localUser);
                i++;
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

}
