/*
 * Background service that publishes itself through a static instance and keeps a local SQLite copy
 * of Parse user records. checkConfig reads the config and user tables to decide among three
 * actions: start a full paged download (DataBaseInit), resume one, or fetch recently updated users
 * (upDataBase). Each pager asks for 1000 users per page and requests the next page from its own
 * callback whenever a full page arrives. The service also has a location setup that stores fixes
 * in AppState and a ping check gated on login, connectivity and GPS. It holds the current skate,
 * which DefaultSkateStateListener reads and clears.
 */
package com.pridanor.rocketskates.app.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.melnetix.r.sdk.Skate;
import com.pridanor.rocketskates.app.async.ThreadManager;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.DBDao;
import com.pridanor.rocketskates.app.data.DatabaseHelper;
import com.pridanor.rocketskates.app.utils.Utils;
import com.parse.FindCallback;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppService extends Service
{

    private static final String TAG = "AppService";

    /**
     * Current skate connection; DefaultSkateStateListener reads its name and address on connect
     * and sets it to null on disconnect.
     */
    public Skate skate;
    public List<Skate> skateList = new ArrayList<>();

    private static LocationManager locationManager;
    /**
     * Set in onCreate and returned by get(); null until the service has been created.
     */
    private static AppService instance;
    private String locationProvider;
    /**
     * Created by initTasks; constructing a Timer starts its background thread.
     */
    private Timer heartbeatTimer;

    private static final long WEATHER_UPDATE_INTERVAL = 5 * 60 * 1000;
    private static final long PING_INTERVAL = 100 * 1000;
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Assigned before the init broadcast below, so receivers of that broadcast can already
        // reach the service through get().
        instance = this;
        initHandler();
        initTasks();
        Log.i(TAG, "onCreate");
        sendBroadcast(new Intent("com.pridanor.rocketskates.app.broadcast.app_service_init"));
    }

    private void checkDb()
    {
        boolean clearDb = Utils.getClearDb();

        DatabaseHelper helper = new DatabaseHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        // A true flag empties the user and config tables, since a null where clause deletes every
        // row. The flag is then reset, so the wipe happens once per request.
        if (clearDb)
        {
            db.delete("user", null, null);
            db.delete("config", null, null);
            Utils.setClearDb(false);
        }
    }

    public void checkConfig()
    {
        // Both tables' timestamps are parsed with this pattern, where hyphens rather than colons
        // separate hours, minutes and seconds; any other format throws ParseException and skips
        // both checks below.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        DatabaseHelper database = new DatabaseHelper(getApplicationContext());
        final SQLiteDatabase dbRead = database.getReadableDatabase();
        // A null projection returns all columns in table order, so the getString(1) and
        // getString(2) calls below read the config's second and third columns by position.
        Cursor cursor = dbRead.query("config", null, null, null, null, null, null);

        // An empty config table means no setup has happened: a config row is created and a full
        // download from skip 0 starts on the long pool.
        if (!cursor.moveToFirst()) {
            //完全未初始化过
            Log.i(TAG, "info:初始化....");
            DBDao.initConf(getApplicationContext());
            ThreadManager.getInstance().createLongPool().execute(new Runnable()
            {
                @Override
                public void run()
                {
                    DataBaseInit(0,null);
                }
            });

        } else {
            // Newest local user first, ordered by createTime, so column 1 of the first row is the
            // latest stored creation time.
            Cursor cursor1 = dbRead.query("user", null, null, null, null, null, "createTime desc");

            if (cursor1.moveToFirst()) {

                try {
                    // If the newest stored user is older than config column 1, the earlier
                    // download stopped short. DataBaseInit resumes with users created after that
                    // user, restarting at skip 0 because the date filter already excludes stored
                    // rows.
                    if(sdf.parse(cursor1.getString(1)).getTime() < sdf.parse(cursor.getString(1)).getTime()){
                        //数据库初始化未完成
                        Log.i(TAG, "info:初始化未完成...继续加载数据");
                        DataBaseInit(0,sdf.parse(cursor1.getString(1)));
                    }
                    Calendar theCa = Calendar.getInstance();
                    theCa.setTime(new Date());
                    theCa.add(Calendar.HOUR, -4);
                    Date date1 = theCa.getTime();

                    // The update runs when config column 2 is later than four hours before now. At
                    // 12:00 the cutoff is 08:00, so a stored 09:30 triggers updateConf and a fetch
                    // of users updated after 09:30, while 07:00 does not.
                    if(date1.getTime() < sdf.parse(cursor.getString(2)).getTime()){
                        //数据库需要更新
                        Log.i(TAG, "数据更新");
                        DBDao.updateConf(getApplicationContext());
                        upDataBase(0,sdf.parse(cursor.getString(2)));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else {
                //数据库完全未初始化
                DBDao.initConf(getApplicationContext());
                // Config exists but the user table is empty, so a full download starts from skip 0
                // as in the first branch.
                ThreadManager.getInstance().createLongPool().execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DataBaseInit(0,null);
                    }
                });
            }

            cursor1.close();
        }
        // Closed after both branches; the queued downloads receive only a skip and a date, not
        // this cursor or handle.
        cursor.close();
        dbRead.close();
    }

    /**
     * Pages through users updated after date (all users when date is null) in ascending updatedAt
     * order, 1000 per request. Each page is written by DBDao.updateUser on a short-pool thread,
     * and a full page at once requests the next, so writes of consecutive pages may overlap. With
     * 2500 matches, skip 0 and 1000 return full pages and skip 2000 returns 500, which stops
     * paging. A failed query ends paging with no retry.
     */
    public void upDataBase(final int skip, Date date){

        Log.i(TAG, "upDataBase");

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        if(date != null){
            query.whereGreaterThan("updatedAt",date);
        }
        query.setSkip(skip);
        query.setLimit(1000);
        query.orderByAscending("updatedAt");


        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(final List<ParseUser> list, com.parse.ParseException e) {
                if (e == null)
                {
                    ThreadManager.getInstance().createShortPool().execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            DBDao.updateUser(getApplicationContext(), list);
                        }
                    });

                    if(list.size() == 1000){
                        upDataBase(skip + 1000, date);
                    }
                }
            }
        });
    }

    /**
     * Same paging as upDataBase but filtered and ordered by createdAt. initUser runs inside the
     * callback, so the next page is requested only after the current page has been stored.
     */
    public void DataBaseInit(final int skip, Date date) {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        if(date != null){
            query.whereGreaterThan("createdAt",date);
        }
        query.setSkip(skip);
        query.setLimit(1000);
        query.orderByAscending("createdAt");


        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(final List<ParseUser> list, com.parse.ParseException e) {
                if (e == null)
                {
                    DBDao.initUser(getApplicationContext(), list);
                    if(list.size() == 1000){
                        DataBaseInit(skip + 1000, date);
                    }
                }
            }
        });

    }

    /**
     * Prefers GPS over network among enabled providers; when neither is enabled it logs a warning
     * and registers no listener.
     */
    private void initLocaltion()
    {
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);

        if (providers.contains(LocationManager.GPS_PROVIDER))
        {
            locationProvider = LocationManager.GPS_PROVIDER;
        }
        else
        if (providers.contains(LocationManager.NETWORK_PROVIDER))
        {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        }
        else
        {
            Log.w(TAG, "没有可用的位置提供器");
            return;
        }

        Log.i(TAG, "initLocaltion");
        // A cached fix, if any, fills AppState.lastGpsLocation at once, before the first update
        // arrives.
        Location location = locationManager.getLastKnownLocation(locationProvider);
        if (location != null)
        {
            AppState.lastGpsLocation = location;
        }

        // Updates use a five-minute minimum interval and a 500-metre minimum distance; each one
        // stores the location and its address in AppState, then broadcasts.
        locationManager.requestLocationUpdates(locationProvider, 5 * 60 * 1000, 500, new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                Log.i(TAG, "onLocationChanged");
                AppState.lastGpsLocation = location;
                AppState.lastAddress = GpsService.getAddress(location);
                sendBroadcast(new Intent("com.pridanor.rocketskates.app.broadcast.location_updated1"));
                Log.i(TAG, "Address: " + AppState.lastAddress);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {

            }

            @Override
            public void onProviderEnabled(String provider)
            {

            }

            @Override
            public void onProviderDisabled(String provider)
            {

            }
        });
    }

    private void initHandler()
    {
        HandlerThread thread = new HandlerThread("heartbeat_handler_thread");
        thread.start();

    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void initTasks()
    {
        heartbeatTimer = new Timer("acton_heartbeat");
    }




    private TimerTask weatherUpdate = new TimerTask()
    {
        @Override
        public void run()
        {
            if (GpsService.isGpsEnabled())
            {
                Log.i("Weather", "requesting location...");
            }
            else
            {
                Log.i("Weather", "GPS disabled, skip");
            }
        }
    };

    private TimerTask pingTask = new TimerTask()
    {
        @Override
        public void run()
        {
            ping();
        }
    };


    /**
     * The checks run in order (login, then connectivity, then GPS), and only the first failing one
     * is logged; every branch only writes a log line.
     */
    public void ping()
    {
        if (AppState.me == null)
        {
            Log.e("Ping", "Not logged in, skip");
        }
        else
        if (!hasInternetConnection())
        {
            Log.e("Ping", "No Internet, skip");
        }
        else
        if (!GpsService.isGpsEnabled())
        {
            Log.e("Ping", "No GPS, ping without location");
        }
        else
        {
            Log.e("Ping", "requesting location...");
        }
    }


    /**
     * False when there is no active network, or when one exists but is not connected.
     */
    private boolean hasInternetConnection()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Returns the last created instance, or null before onCreate; the connected branch of
     * DefaultSkateStateListener tests for null.
     */
    public static AppService get()
    {
        return instance;
    }

}
