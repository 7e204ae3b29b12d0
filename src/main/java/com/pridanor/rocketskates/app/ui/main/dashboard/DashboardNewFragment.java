/*
 * Shows a live dashboard for connected skates and a chart of recent riding distance. Building the
 * view binds the widgets, seeds zeroed per-day maps for the last 7 and 30 days, asks Parse for the
 * current user's UsageRecord rows, and redraws a horizontal column chart when they arrive. A
 * broadcast receiver registered with the view drives the live part: each data-available broadcast
 * runs updateSkateInfo, which picks one of three branches by skate model and updates the signal
 * dots, mode, speed, ride time and distance. On the first update after a reset it also starts a
 * Timer that steps the battery or speed bar. Connect and disconnect broadcasts, the manual
 * disconnect dialog and onPause cancel that timer and reset the flags that start it, and the
 * timer's UI-thread task shares batteryStep with them.
 */
package com.pridanor.rocketskates.app.ui.main.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetix.r.sdk.SkateID;
import com.melnetix.r.sdk.SkateMode;
import com.melnetix.r.sdk.SpeedUnit;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.component.BatteryProgressBar;
import com.pridanor.rocketskates.app.ui.component.SpeedProgressBar;
import com.pridanor.rocketskates.app.ui.status.ConnectActivity;
import com.pridanor.rocketskates.app.utils.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fields hold both the widget references found in initView and the ride state that
 * updateSkateInfo, the timer task, the receiver and the dialogs read and reset. Everything runs on
 * the main thread except the Timer thread, which only posts work back to it.
 */
public class DashboardNewFragment extends Fragment {
    /**
     * Parallel to MODES: index i of each array names the same mode, so the dialog's chosen index
     * and getCurrentModeIndex's result index both arrays alike; PERFORMANCE is shown as PRO.
     */
    private static final SkateMode[] SKATE_MODES = new SkateMode[] { SkateMode.BEGINNER, SkateMode.NORMAL, SkateMode.PERFORMANCE };
    private static final String[] MODES = { "BEGINNER" , "NORMAL", "PRO"};
    /**
     * Five signal dots, filled from the first one onward according to the RSSI band chosen in
     * updateSkateInfo.
     */
    private ImageView bluetooth_status_01;
    private ImageView bluetooth_status_02;
    private ImageView bluetooth_status_03;
    private ImageView bluetooth_status_04;
    private ImageView bluetooth_status_05;
    private BatteryProgressBar mCbProgressBar;
    private SpeedProgressBar mSpeed_progress;
    private ImageView mBattery;
    private Button mDisConnect_bluetooth;
    private Button mDeviceName;
    private TextView mTvMode;
    private TextView mRidingTime;
    private TextView mDistance;
    private RelativeLayout mLL_bluetooth_connect;
    private LinearLayout mLL_bluetooth_disconnect;
    private TextView tv_slide_way;
    private TextView mTextView;
    private TextView mSpeed2;
    private Toolbar toolbar;
    /**
     * Absolute value of the last RSSI reading, so larger numbers here mean a weaker signal; the
     * dot bands treat 51..60 as the best.
     */
    private int mRssi;
    /**
     * Step counter that the timer task raises by one per tick. It is the progress of whichever bar
     * is showing, and both bars share it.
     */
    private int batteryStep=0;
    private boolean isFrist=true;
    private Timer timer;
    /**
     * Count of updates whose speed was above 2, each taken as one second of riding; min is derived
     * from it.
     */
    private int time=0;
    /**
     * Running sum of speed/3600 per counted update, shown with one decimal.
     */
    private double totalDistance=0;
    private int min=0;
    private double distance=0;
    private ImageView mIv_doc01,mIv_doc02,mIv_doc03;
    private RecyclerView recyclerView;
    private Button btn;

    /**
     * Keys are local-midnight times in milliseconds, as strings, inserted newest first (yesterday
     * first); values are the summed distances for that day.
     */
    private Map<String, Integer> oneWeek;
    private Map<String, Integer> oneMonth;
    private Calendar weekCalendar;
    private Calendar monthCalendar;
    private Calendar weekDisplayCalendar;
    private Calendar monthDisplayCalendar;
    private ColumnAdapter adapter;
    /**
     * Reused column lists: initRecyclerView clears and refills both on each call, and the adapter
     * holds a reference to one of them.
     */
    private ArrayList<ColumnInfo> initDatas=new ArrayList<>();
    private ArrayList<ColumnInfo> moreDatas=new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.activity_dashboard,container,false);
        // initView must run first because initData and initRecyclerView read recyclerView and btn.
        // initData must also build the maps before initRecyclerView walks them.
        initView(view);
        initData();
        initRecyclerView();
        setOnclikListener();
        // Registered once per view and unregistered in onDestroyView.
        getActivity().registerReceiver(broadcastReceiver, buildBroadcastIntentFilter());
        return view;
    }

    private void initData() {
        oneWeek=new LinkedHashMap<>();
        weekCalendar = Calendar.getInstance();
        // Subtracting a day before recording makes the seven keys run from yesterday back to seven
        // days ago. Today has no key, so today's records add nothing.
        for (int z = 0; z < 7; z++) {
            weekCalendar.add(Calendar.DATE, -1);
            // Clearing hour, minute, second and millisecond puts each key at local midnight. The
            // callback truncates createdAt the same way, so equal days give equal strings.
            weekCalendar.set(Calendar.HOUR_OF_DAY, 0);
            weekCalendar.set(Calendar.SECOND, 0);
            weekCalendar.set(Calendar.MINUTE, 0);
            weekCalendar.set(Calendar.MILLISECOND, 0);
            oneWeek.put(""+weekCalendar.getTimeInMillis(),0);
        }

        oneMonth = new LinkedHashMap<>();
        monthCalendar = Calendar.getInstance();
        // Same walk over thirty days. After the loop, monthCalendar rests at midnight thirty days
        // ago, and the query below uses that as its lower bound.
        for (int h = 0; h < 30; h++) {
            monthCalendar.add(Calendar.DATE, -1);
            monthCalendar.set(Calendar.HOUR_OF_DAY, 0);
            monthCalendar.set(Calendar.SECOND, 0);
            monthCalendar.set(Calendar.MINUTE, 0);
            monthCalendar.set(Calendar.MILLISECOND, 0);
            oneMonth.put(""+monthCalendar.getTimeInMillis(),0);
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery("UsageRecord");
        ParseUser user = ParseUser.getCurrentUser();
        // Limits the rows to those whose user field is the signed-in Parse user.
        query.whereEqualTo("user", user);
        // Only the 30 days the maps hold, newest first, so a capped answer keeps the recent days.
        query.whereGreaterThanOrEqualTo("createdAt", monthCalendar.getTime());
        query.orderByDescending("createdAt");

        // The query runs in the background; the columns shown meanwhile are built again once the
        // maps are filled. On ParseException both maps keep their zero values, and an answer for
        // a view that a newer one has replaced (with new maps) is dropped.
        final Map<String, Integer> week = oneWeek;
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> listUser, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                }
                if (e != null || week != oneWeek) {
                    return;
                }
                // One Calendar is reused for every record; setTime replaces its instant on each
                // pass.
                Calendar calendar = Calendar.getInstance();
                for (int i=0;i<listUser.size();i++){
                    Date date = listUser.get(i).getCreatedAt();
                    // The record's distance field is read as an int and added whole to the
                    // matching day.
                    int d = (int) listUser.get(i).get("distance");
                    calendar.setTime(date);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // Example: a record created at 14:30 yesterday truncates to yesterday's
                    // midnight, which equals the first key of both maps.
                    String de =  "" + calendar.getTimeInMillis();

                    // Each map is scanned for the key equal to de. A put on an existing key only
                    // replaces its value, so the iteration is not disturbed and the newest-first
                    // order stays.
                    for(Map.Entry<String,Integer> entry : oneWeek.entrySet()){
                        int value=entry.getValue();
                        String key=entry.getKey();
                        if(de.equals(key)){
                            oneWeek.put(key,value+d);
                        }
                    }

                    // A record 8 to 30 days old matches only here, so it counts toward the month
                    // columns alone.
                    for(Map.Entry<String,Integer> entry : oneMonth.entrySet()){
                        int value=entry.getValue();
                        String key=entry.getKey();
                        if(de.equals(key)){
                            oneMonth.put(key,value+d);
                        }
                    }
                }
                // Rebuilds both column lists and a new adapter from the filled maps, which also
                // puts the chart back on the week list.
                initRecyclerView();
            }
        });
    }

    private void initRecyclerView(){
        // A new horizontal LinearLayoutManager is set on every call, replacing the one from an
        // earlier call.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // One column per map entry, in the map's newest-first order. Each label is one day earlier
        // than the previous, starting from yesterday, the newest map key.
        initDatas.clear();
        moreDatas.clear();
        String day;
        Iterator it = oneWeek.entrySet().iterator();
        // The labels come from this calendar, not from the map keys. Both step back one day per
        // entry from the current day, so label k names the same date as key k when both are taken
        // on the same day.
        weekDisplayCalendar= Calendar.getInstance();
        while(it.hasNext()){
            ColumnInfo info = new ColumnInfo();
            // The raw Iterator needs this cast; entries come out in insertion order.
            Map.Entry<String,Integer> entry = (Map.Entry<String, Integer>) it.next();
            int value=entry.getValue();
            // A fresh formatter for each entry, using the default locale.
            SimpleDateFormat format = new SimpleDateFormat("MM/dd");

            weekDisplayCalendar.add(Calendar.DATE, -1);
            day=format.format(new Date(weekDisplayCalendar.getTimeInMillis()));

            // Top and center carry the same day total: top becomes the text label and center the
            // bar height in onBindViewHolder.
            info.topValue = Math.abs(value);
            info.centerValue = Math.abs(value);
            info.bottomValue = day;
            initDatas.add(info);
        }

        String monthDay;
        // The month list is built the same way, with thirty columns instead of seven.
        Iterator iterator = oneMonth.entrySet().iterator();
        monthDisplayCalendar= Calendar.getInstance();
        while(iterator.hasNext()){
            ColumnInfo info = new ColumnInfo();
            Map.Entry<String,Integer> entry = (Map.Entry<String, Integer>) iterator.next();
            int value=entry.getValue();
            SimpleDateFormat format = new SimpleDateFormat("MM/dd");

            monthDisplayCalendar.add(Calendar.DATE, -1);
            monthDay=format.format(new Date(monthDisplayCalendar.getTimeInMillis()));
            info.topValue = Math.abs(value);
            info.centerValue = Math.abs(value);
            info.bottomValue = monthDay;
            moreDatas.add(info);
        }

        // A new adapter starts on the week list on each call, even if the button had switched the
        // old adapter to the month list.
        adapter = new ColumnAdapter();
        adapter.setData(initDatas);
        recyclerView.setAdapter(adapter);

        // The listener is set again on each call so it points at the current adapter. It switches
        // to the month list, and nothing here switches back.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setData(moreDatas);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initView(View view) {
        // Looks up every widget the other methods touch, so it must run before any of them uses
        // these fields.
        toolbar= view.findViewById(R.id.dashboard_toolbar);

        mTextView= view.findViewById(R.id.tv_speed);
        mTextView.setText("BATTERY & SPEED");
        mSpeed2= view.findViewById(R.id.tv_speed2);
        mCbProgressBar= view.findViewById(R.id.my_progress);
        mSpeed_progress= view.findViewById(R.id.speed_progress);
        mDeviceName= view.findViewById(R.id.btn_devicename);
        mTvMode= view.findViewById(R.id.tv_mode);
        mBattery= view.findViewById(R.id.iv_battery);
        mDisConnect_bluetooth= view.findViewById(R.id.btn_disconnect);
        mLL_bluetooth_connect= view.findViewById(R.id.ll_bluetooth_connect);
        mLL_bluetooth_disconnect= view.findViewById(R.id.ll_bluetooth_disconnect);
        tv_slide_way= view.findViewById(R.id.tv_slide_way);
        bluetooth_status_01= view.findViewById(R.id.bluetooth_status_01);
        bluetooth_status_02= view.findViewById(R.id.bluetooth_status_02);
        bluetooth_status_03= view.findViewById(R.id.bluetooth_status_03);
        bluetooth_status_04= view.findViewById(R.id.bluetooth_status_04);
        bluetooth_status_05= view.findViewById(R.id.bluetooth_status_05);
        mIv_doc01= view.findViewById(R.id.iv_doc01);
        mIv_doc02= view.findViewById(R.id.iv_doc02);
        mIv_doc03= view.findViewById(R.id.iv_doc03);
        mRidingTime= view.findViewById(R.id.ridingtime);
        mDistance= view.findViewById(R.id.tv_distance);
        recyclerView= view.findViewById(R.id.recyclerView);
        btn= view.findViewById(R.id.btn);
    }
    private void setOnclikListener() {
        // The mode picker opens only while a skate is connected; otherwise the tap is ignored.
        mTvMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppService.get().skate==null ||!(AppService.get().skate.isConnected())){
                    return;                }
                new  AlertDialog.Builder(getActivity())
                        .setItems(MODES, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog can stay open while the skate drops, so the
                                // connection is checked again before the chosen index, used
                                // directly on SKATE_MODES, is sent.
                                if(AppService.get().skate!=null &&(AppService.get().skate.isConnected())){
                                    try {
                                        // Any exception from setMode is printed, and the label
                                        // keeps showing whatever mode the next data update
                                        // reports.
                                        AppService.get().skate.setMode(SKATE_MODES[which]);
                                    } catch (final Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        })
                        .show();
            }
        });
        mDisConnect_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This button only opens ConnectActivity and disconnects nothing itself.
                startActivity(new Intent(getActivity(), ConnectActivity.class));

            }
        });


        mDeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same connection guard as the mode picker: a tap with no connected skate shows no
                // dialog.
                if(AppService.get().skate==null ||!(AppService.get().skate.isConnected())){return;}
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                        getActivity());
                builder.setTitle(R.string.homefragment_to_disconnect);
                builder.setItems(new CharSequence[]
                                { getString(R.string.homefragment_yes), getString(R.string.homefragment_no) },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 is the yes item. Choosing no, or a skate that dropped
                                // while the dialog was open, does nothing.
                                if(which==0 && AppService.get().skate.isConnected()){
                                    try {
                                        // timer is null until the first data update starts it; the
                                        // catch covers that case and disconnect still runs.
                                        timer.cancel();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    AppService.get().skate.disconnect();
                                    // Resetting isFrist and batteryStep lets the next update after
                                    // a reconnect start a new timer and replay the fill from zero.
                                    // The labels below go back to their idle text.
                                    isFrist=true;
                                    batteryStep=0;
                                    mBattery.setImageResource(R.drawable.battery_level0);
                                    tv_slide_way.setText("-");
                                    mRidingTime.setText("00:00");
                                    mDistance.setText("0.0");

                                }
                            }
                        });
                android.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }
    /**
     * Runs on each data-available broadcast. It draws signal dots, mode, speed and distance from
     * the skate, counts ride time, and on the first call after a reset starts the animation timer;
     * each branch reads its own model-specific getters.
     */
    private void updateSkateInfo(){
        if(AppService.get().skate==null){
            return;
        }
        // Example: an RSSI of -72 gives 72, which falls in the 71..80 band and fills three dots.
        mRssi = Math.abs(AppService.get().skate.getRssi());
        Log.i("howee","howee...rssi:"+mRssi);
        // The bands run 51..60 through 91..100. A value of 50 or less, or above 100, matches none
        // and leaves the dots as the last update set them.
        if(mRssi>50&&mRssi<=60){
            bluetooth_status_01.setImageResource(R.drawable.fill_dots);
            bluetooth_status_02.setImageResource(R.drawable.fill_dots);
            bluetooth_status_03.setImageResource(R.drawable.fill_dots);
            bluetooth_status_04.setImageResource(R.drawable.fill_dots);
            bluetooth_status_05.setImageResource(R.drawable.fill_dots);
        }else if(mRssi>60&&mRssi<=70){
            bluetooth_status_01.setImageResource(R.drawable.fill_dots);
            bluetooth_status_02.setImageResource(R.drawable.fill_dots);
            bluetooth_status_03.setImageResource(R.drawable.fill_dots);
            bluetooth_status_04.setImageResource(R.drawable.fill_dots);
            bluetooth_status_05.setImageResource(R.drawable.transparent_dots);
        }else if(mRssi>70&&mRssi<=80){
            bluetooth_status_01.setImageResource(R.drawable.fill_dots);
            bluetooth_status_02.setImageResource(R.drawable.fill_dots);
            bluetooth_status_03.setImageResource(R.drawable.fill_dots);
            bluetooth_status_04.setImageResource(R.drawable.transparent_dots);
            bluetooth_status_05.setImageResource(R.drawable.transparent_dots);
        }else if(mRssi>80&&mRssi<=90){
            bluetooth_status_01.setImageResource(R.drawable.fill_dots);
            bluetooth_status_02.setImageResource(R.drawable.fill_dots);
            bluetooth_status_03.setImageResource(R.drawable.transparent_dots);
            bluetooth_status_04.setImageResource(R.drawable.transparent_dots);
            bluetooth_status_05.setImageResource(R.drawable.transparent_dots);
        }else if(mRssi>90&&mRssi<=100){
            bluetooth_status_01.setImageResource(R.drawable.fill_dots);
            bluetooth_status_02.setImageResource(R.drawable.transparent_dots);
            bluetooth_status_03.setImageResource(R.drawable.transparent_dots);
            bluetooth_status_04.setImageResource(R.drawable.transparent_dots);
            bluetooth_status_05.setImageResource(R.drawable.transparent_dots);
        }

        // getCurrentModeIndex also redraws the three mode icons as a side effect before its index
        // picks the label.
        int currentModeIndex = getCurrentModeIndex();
        mTvMode.setText(MODES[currentModeIndex]);

        if("B1".equals(AppService.get().skate.getModel()) || "B2".equals(AppService.get().skate.getModel())){
            // Blink skates
            Log.i("howee","B1_START");

            // String.format uses the default locale, so the decimal separator may be a comma.
            tv_slide_way.setText(""+String.format("%.1f",AppService.get().skate.getBlinkEst()));
            mSpeed2.setText(String.format("%.1f",AppService.get().skate.getBlinkSpeed(AppState.useMile ? SpeedUnit.MPH : SpeedUnit.KPH)));
            mDeviceName.setText(AppService.get().skate.getName());

            // Speed is read a second time here, in the unit chosen by AppState.useMile. Speeds of
            // 2 or less neither count time nor add distance.
            double CurBilnkSpeed=AppService.get().skate.getBlinkSpeed(AppState.useMile ? SpeedUnit.MPH : SpeedUnit.KPH);
            if(CurBilnkSpeed>2){
                time++;
                // Example: time 75 gives min 1 and the text 01:15. Minutes are taken mod 60, so
                // 3600 counted updates show as 00:00 again.
                min=time/60;
                String m;
                String second;
                if((min%60)<10){
                    m="0"+min%60;
                }else{
                    m=""+min%60;
                }
                if((time%60)<10) {
                    second="0"+time%60;
                }else{
                    second=""+time%60;
                }
                mRidingTime.setText(m+":"+second);

                // Speed over 3600 is the distance one second covers at that speed, so each counted
                // update adds one second's worth: 18 km/h adds 0.005 km.
                distance=1.0*CurBilnkSpeed/60/60;
                totalDistance+=distance;

                mDistance.setText(String.format("%.1f",totalDistance));
            }

            // isFrist makes each connection start the timer only once. Connect, disconnect and the
            // manual disconnect set it back to true and batteryStep to 0, so the next update
            // replays the fill animation; a pause sets it back to true alone, so it goes on.
            if(isFrist){
                timer=new Timer();
                // Starts after 100 ms and ticks every 20 ms on the Timer thread. Each tick posts
                // its work to the UI thread, where batteryStep and the views are touched.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    double speed=AppService.get().skate.getBlinkSpeed(AppState.useMile ? SpeedUnit.MPH : SpeedUnit.KPH);
                                    // At standstill the battery bar shows and fills one step per
                                    // tick until batteryStep reaches getBlinkBatteryCapacity(). A
                                    // capacity of 80 takes 80 ticks, about 1.6 s.
                                    if (speed == 0) {
                                        mSpeed_progress.setVisibility(View.GONE);
                                        mCbProgressBar.setVisibility(View.VISIBLE);
                                        if (batteryStep < AppService.get().skate.getBlinkBatteryCapacity()) {
                                            mCbProgressBar.setProgress(batteryStep + 1);
                                            batteryStep = batteryStep + 1;
                                            // Icon bands: steps 2..32 give level 1, 34..65 level 2
                                            // and 67..100 level 3. At steps 1, 33 and 66 the icon
                                            // keeps its previous image.
                                            if (batteryStep > 1 && batteryStep < 33) {
                                                mBattery.setImageResource(R.drawable.battery_level1);
                                            } else if (batteryStep > 33 && batteryStep < 66) {
                                                mBattery.setImageResource(R.drawable.battery_level2);
                                            } else if (batteryStep > 66 && batteryStep < 101) {
                                                mBattery.setImageResource(R.drawable.battery_level3);
                                            }
                                        }
                                    } else if(speed>2) {
                                        mSpeed_progress.setVisibility(View.VISIBLE);
                                        mCbProgressBar.setVisibility(View.GONE);
                                        if (batteryStep < 100) {
                                            mSpeed_progress.setProgress(batteryStep + 1);
                                            batteryStep = batteryStep + 1;
                                        }
                                    }

                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                },100,20);
            }
            // Cleared after every update of this branch, so the timer starts only on the first
            // update after a reset.
            isFrist=false;
        }else if(!("R1".equals(AppService.get().skate.getModel())) && !("R2".equals(AppService.get().skate.getModel())) &&!("R3".equals(AppService.get().skate.getModel()))
               ){
            // This branch reads the overall estimate and the MASTER skate's speed.
            tv_slide_way.setText(""+String.format("%.1f",AppService.get().skate.getOverEst()));
            mSpeed2.setText(String.format("%.1f",AppService.get().skate.getSpeed(SkateID.MASTER,AppState.useMile ? SpeedUnit.MPH : SpeedUnit.KPH)));
            mDeviceName.setText(AppService.get().skate.getName());


                double CurRocketSpeed = AppService.get().skate.getSpeed(SkateID.MASTER, AppState.useMile ? SpeedUnit.MPH : SpeedUnit.KPH);
                if(CurRocketSpeed > 2){
                    time++;
                    min = time / 60;
                    String m;
                    String second;
                    if((min%60)<10){
                        m="0"+min%60;
                    }else{
                        m=""+min%60;
                    }
                    if((time%60)<10) {
                        second="0"+time%60;
                    }else{
                        second=""+time%60;
                    }
                    mRidingTime.setText(m+":"+second);

                    distance = 1.0 * CurRocketSpeed / 60 / 60;
                    totalDistance += distance;

                    mDistance.setText(String.format("%.1f", totalDistance));
                }


            // The timer here only fills the battery bar, up to getOverallBatteryCapacity(); it
            // never shows the speed bar.
            if(isFrist){
                timer=new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (batteryStep < AppService.get().skate.getOverallBatteryCapacity()) {
                                        mCbProgressBar.setProgress(batteryStep + 1);
                                        batteryStep = batteryStep + 1;
                                        if (batteryStep > 1 && batteryStep < 33) {
                                            mBattery.setImageResource(R.drawable.battery_level1);
                                        } else if (batteryStep > 33 && batteryStep < 66) {
                                            mBattery.setImageResource(R.drawable.battery_level2);
                                        } else if (batteryStep > 66 && batteryStep < 101) {
                                            mBattery.setImageResource(R.drawable.battery_level3);
                                        }
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                },100,20);
            }
            isFrist=false;
        }else{
            // R1, R2 and R3 skates
            tv_slide_way.setText(""+String.format("%.1f",AppService.get().skate.getR5Est()));
            mSpeed2.setText(String.format("%.1f",AppService.get().skate.getSpeed(SkateID.MASTER,AppState.useMile ? SpeedUnit.MPH : SpeedUnit.KPH)));
            mDeviceName.setText(AppService.get().skate.getName());

            // Ride time and distance are counted exactly as in the other branches, from the MASTER
            // speed.
            double CurRocketSpeed = AppService.get().skate.getSpeed(SkateID.MASTER, AppState.useMile ? SpeedUnit.MPH : SpeedUnit.KPH);
            if(CurRocketSpeed > 2){
                time++;
                min = time / 60;
                String m;
                String second;
                if((min%60)<10){
                    m="0"+min%60;
                }else{
                    m=""+min%60;
                }
                if((time%60)<10) {
                    second="0"+time%60;
                }else{
                    second=""+time%60;
                }
                mRidingTime.setText(m+":"+second);

                distance = 1.0 * CurRocketSpeed / 60 / 60;
                totalDistance += distance;

                mDistance.setText(String.format("%.1f", totalDistance));
            }

            if(isFrist){
                timer=new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The fill stops at getR5BatteryCapacity(); with a capacity of
                                    // 0 or less, the bar and icon stay untouched.
                                    if (batteryStep < AppService.get().skate.getR5BatteryCapacity()) {
                                        mCbProgressBar.setProgress(batteryStep + 1);
                                        batteryStep = batteryStep + 1;
                                        if (batteryStep > 1 && batteryStep < 33) {
                                            mBattery.setImageResource(R.drawable.battery_level1);
                                        } else if (batteryStep > 33 && batteryStep < 66) {
                                            mBattery.setImageResource(R.drawable.battery_level2);
                                        } else if (batteryStep > 66 && batteryStep < 101) {
                                            mBattery.setImageResource(R.drawable.battery_level3);
                                        }
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                },100,20);
            }
            isFrist=false;
        }
    }
    /**
     * Shows the connected layout and hides the disconnected one; clearSkateInfo does the reverse.
     */
    private void skateEnabled() {
            mLL_bluetooth_connect.setVisibility(View.VISIBLE);
            mLL_bluetooth_disconnect.setVisibility(View.GONE);

    }

    private void skateDisabled() {
        clearSkateInfo();
    }
    private void clearSkateInfo() {
        // Only the battery bar is zeroed; the speed bar and the text fields keep their last
        // values.
        mCbProgressBar.setProgress(0);
        mLL_bluetooth_connect.setVisibility(View.GONE);
        mLL_bluetooth_disconnect.setVisibility(View.VISIBLE);
    }
    /**
     * onReceive tests exactly these three actions, one per branch.
     */
    private IntentFilter buildBroadcastIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pridanor.rocketskates.app.broadcast.ble_data_available");
        intentFilter.addAction("com.pridanor.rocketskates.app.broadcast.ble_device_connected");
        intentFilter.addAction("com.pridanor.rocketskates.app.broadcast.ble_device_disconnected");
        return intentFilter;
    }
    /**
     * Created with the fragment and registered once per view; onReceive dispatches on the action
     * string.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver registered this way runs on the main thread, so updateSkateInfo may touch
            // views directly.
            if (intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.ble_data_available")) {
                updateSkateInfo();
            } else if (intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.ble_device_connected")) {
                try {
                    // The flags are reset before cancel, so they still change when timer is null
                    // and cancel throws into the catch.
                    isFrist=true;
                    batteryStep=0;
                    timer.cancel();
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Only the layout is switched here; values appear with the next data-available
                // broadcast.
                skateEnabled();
            } else if (intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.ble_device_disconnected")) {
                try {
                    isFrist=true;
                    batteryStep=0;
                    timer.cancel();
                }catch (Exception e){
                    e.printStackTrace();
                }
                skateDisabled();
            }
        }
    };
    /**
     * Compares both the MASTER mode and the blink mode against each index in turn, so the lowest
     * index matching either one wins. It also sets the three mode icons. It returns 0 and leaves
     * the icons unchanged when the skate is null or neither mode matches.
     */
    private int getCurrentModeIndex(){
        if(AppService.get().skate!=null){
            for (int i = 0; i < SKATE_MODES.length; i++) {
                if(AppService.get().skate.getMode(SkateID.MASTER) == SKATE_MODES[i]){
                    if(i==0){
                        mIv_doc01.setImageResource(R.drawable.beginner);
                        mIv_doc02.setImageResource(R.drawable.transparent_dots);
                        mIv_doc03.setImageResource(R.drawable.transparent_dots);
                    }else if(i==1){
                        mIv_doc01.setImageResource(R.drawable.transparent_dots);
                        mIv_doc02.setImageResource(R.drawable.normal);
                        mIv_doc03.setImageResource(R.drawable.transparent_dots);
                    }else if(i==2){
                        mIv_doc01.setImageResource(R.drawable.transparent_dots);
                        mIv_doc02.setImageResource(R.drawable.transparent_dots);
                        mIv_doc03.setImageResource(R.drawable.pro);
                    }
                    return i;
                }else if (AppService.get().skate.getBlinkMode() == SKATE_MODES[i]){
                    if(i==0){
                        mIv_doc01.setImageResource(R.drawable.beginner);
                        mIv_doc02.setImageResource(R.drawable.transparent_dots);
                        mIv_doc03.setImageResource(R.drawable.transparent_dots);
                    }else if(i==1){
                        mIv_doc01.setImageResource(R.drawable.transparent_dots);
                        mIv_doc02.setImageResource(R.drawable.normal);
                        mIv_doc03.setImageResource(R.drawable.transparent_dots);
                    }else if(i==2){
                        mIv_doc01.setImageResource(R.drawable.transparent_dots);
                        mIv_doc02.setImageResource(R.drawable.transparent_dots);
                        mIv_doc03.setImageResource(R.drawable.pro);
                    }
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public void onDestroyView() {
        // Unregister broadcast receiver
        try {
            // Pairs with the registration in onCreateView.
            getActivity().unregisterReceiver(broadcastReceiver);
            timer.cancel();
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Chooses the layout from the current connection state on each resume, without waiting for
        // a broadcast.
        boolean hasSkates = AppService.get()!=null && AppService.get().skate!=null && AppService.get().skate.isConnected();
        if (!hasSkates) {
            skateDisabled();
        } else {
            skateEnabled();
        }
    }
    @Override
    public void onPause() {
        try {
            // timer may still be null here; the catch covers that. The next data update starts it
            // again.
            isFrist=true;
            timer.cancel();
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Binds ColumnInfo entries to item columns: a distance label on top, a bar sized from
     * centerValue, and the date text below.
     */
    private class ColumnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<ColumnInfo> data;

        /**
         * Stores the list reference itself, so later changes to initDatas or moreDatas show after
         * notifyDataSetChanged.
         */
        public void setData(ArrayList<ColumnInfo> data) {
            this.data = data;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the layout params on the item's root in XML are not
            // applied.
            View view = View.inflate(getActivity(), R.layout.item, null);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemHolder itemHolder = (ItemHolder) holder;
            ColumnInfo info = data.get(position);

            // A zero day gets an empty label instead of a formatted zero.
            if (info.topValue > 0)
                itemHolder.tvTop.setText(Utils.formatDistance(info.topValue));
            else
                itemHolder.tvTop.setText("");

            itemHolder.tvBottom.setText(info.bottomValue);

            // Each column is 20 dp wide over a 150 dp track. The bar is formatCenterValue times 10
            // dp, capped at 150 dp minus the top label's pixel height; with formatCenterValue
            // 3.2 at density 2 it is 64 px, under the 300 px track.
            int blueHeight = dip2px(150);
            int columnWidth = dip2px(20);
            // tvTop.getHeight() is 0 on a holder not yet laid out, so on a first bind the cap is
            // the full 150 dp.
            int redHeight = dip2px((float) (Utils.formatCenterValue(info.centerValue) * 10)) < dip2px(150) - itemHolder.tvTop.getHeight() ? dip2px((float) (Utils.formatCenterValue(info.centerValue) * 10)) : dip2px(150) - itemHolder.tvTop.getHeight();

            RelativeLayout.LayoutParams blueparams = (RelativeLayout.LayoutParams) itemHolder.flBlue.getLayoutParams();
            blueparams.width = columnWidth;
            blueparams.height = blueHeight;
            itemHolder.flBlue.setLayoutParams(blueparams);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemHolder.flRed.getLayoutParams();
            params.width = columnWidth;
            params.height = redHeight;
            itemHolder.flRed.setLayoutParams(params);

        }

        @Override
        public int getItemCount() {
            // A null list, before setData is called, counts as empty.
            return data == null ? 0 : data.size();
        }

        private class ItemHolder extends RecyclerView.ViewHolder {
            private TextView tvTop;
            private FrameLayout flRed;
            private TextView tvBottom;
            private FrameLayout flBlue;

            /**
             * Looks up the four views of one column once, so binding only sets text and sizes.
             */
            public ItemHolder(View itemView) {
                super(itemView);

                tvTop = itemView.findViewById(R.id.tvTop);
                flRed = itemView.findViewById(R.id.flRed);
                tvBottom = itemView.findViewById(R.id.tvBottom);
                flBlue = itemView.findViewById(R.id.flBlue);
            }
        }
    }

    /**
     * One chart column: topValue feeds the label, centerValue the bar and bottomValue the date
     * text.
     */
    private class ColumnInfo{
        public double topValue;
        public double centerValue;
        public String bottomValue;

    }

    /**
     * Converts dp to pixels with the system display density, rounding to the nearest pixel: 15 dp
     * at density 1.5 gives 22.5 + 0.5, so 23 px.
     */
    public int dip2px(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
