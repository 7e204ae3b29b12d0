/*
 * Shows the connected-skate dashboard: the current mode icon with a popup for switching modes, the
 * riding time and the trip distance. refreshView picks the icon and the speed source from the
 * connection type, or greys everything out and resets the counters on NONE. onStartTimer starts a
 * once-a-second main-thread tick that counts seconds while the speed exceeds 0.3 and redraws time
 * and distance. The bus subscription made in initView adds a fixed step to tripDistance on each
 * data-updated message. The counters, the skate id and the two text views are static, so all
 * instances share them. initView must run before refreshView or onClick, because it creates the
 * views and the popup, and onDestory stops both the timer and the bus subscription.
 */
package com.pridanor.rocketskates.app.holder.dashboard;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnetix.r.sdk.SkateID;
import com.melnetix.r.sdk.SkateMode;
import com.melnetix.r.sdk.SpeedUnit;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.holder.BaseHolder;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.BasePortraitActivity;
import com.pridanor.rocketskates.app.utils.Utils;
import com.pridanor.rocketskates.app.utils.rxbus.RxBus;
import com.parse.ParseUser;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * description: 连接状态下的仪表盘holder，显示模式、骑行时间和距离
 */

public class BLEConnectHolder extends BaseHolder<BaseHolder.ConnectType> implements View.OnClickListener {

    private static final SkateMode[] SKATE_MODES = {SkateMode.BEGINNER, SkateMode.NORMAL, SkateMode.PERFORMANCE};
    /**
     * Static, so the timer writes into whichever views the most recent initView call found.
     */
    private static TextView ridingtime;
    private static TextView tv_distance;
    private static SkateID id;
    /**
     * Counts only seconds in which the measured speed exceeded 0.3, not wall-clock time; min is
     * always derived from it as time / 60.
     */
    private static int time = 0;
    /**
     * Kept in whatever unit useMile selected when each step was added, and grown only by the bus
     * subscription.
     */
    private static double tripDistance = 0;
    private static int min = 0;

    private PopupWindow popupWindow;
    /**
     * The two modes not currently shown, set by swichSkateIcon and sent to the skate when the
     * matching popup icon is tapped.
     */
    private SkateMode other1;
    private SkateMode other2;
    /**
     * False for one second after the user picks a mode, so swichSkateIcon ignores modes passed in
     * by refreshView during that time.
     */
    private boolean isChangeMode = true;
    private ImageView iv_mode, mode_other1, mode_other2;
    private Disposable disposable;
    private com.danh32.fontify.TextView tv_unit;
    private static double distance = 0;
    private ParseUser parseUser;
    private onModeClickListener modeClickListener;
    /**
     * Posted with a 1000 ms delay after each pick to let refreshView drive the icon again.
     */
    public Runnable modeRun = new Runnable() {
        @Override
        public void run() {
            isChangeMode = true;
        }
    };
    /**
     * Created in a static initializer, so it posts to the looper of the thread that first loads
     * this class.
     */
    public static Handler handler = new Handler();

    public static int getTime() {
        return time;
    }

    public static void setTime(int time) {
        BLEConnectHolder.time = time;
    }

    public static int getMin() {
        return min;
    }

    public static void setMin(int min) {
        BLEConnectHolder.min = min;
    }

    public static void setTripDistance(double tripDistance) {
        BLEConnectHolder.tripDistance = tripDistance;
    }

    /**
     * Needs a skate per BasePortraitActivity.hasSkate(); the stored disposable is what
     * onCancleTimer and onDestory stop.
     */
    public void onStartTimer() {
        // 当保持打开的情况下会多次开启倒计时（后台），所以只有在当前没有倒计时任务即可
        if (BasePortraitActivity.hasSkate() && (disposable == null || disposable.isDisposed())) {
            // Ticks are produced on the io scheduler but handled on the main thread, which the
            // setText calls below require.
            disposable = Observable.interval(1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> {
                        // Ticks are skipped, not queued, while the skate is not connected; time and text keep
                        // their last values.
                        if (BasePortraitActivity.isSkateConnected()) {
                            double speed;
                            // The static id chosen in tripAndtime picks the source: BLINK reads
                            // the blink speed, and any other id, including null, reads the MASTER
                            // skate.
                            if (id == SkateID.BLINK) {
                                speed = AppService.get().skate.getBlinkSpeed(AppState.useMile ? SpeedUnit.MPH : SpeedUnit.KPH);
                            } else {
                                speed = AppService.get().skate.getSpeed(SkateID.MASTER, AppState.useMile ? SpeedUnit.MPH : SpeedUnit.KPH);
                            }
                            // The threshold is in the current unit (mph or km/h); at or below it
                            // the second is not counted, but the text below is still redrawn.
                            if (speed > 0.3) {
                                time++;
                                // For example, time 3725 gives min 62.
                                min = time / 60;
                            }
                            String strMin;
                            // Minutes are shown modulo 60 with a leading zero: 3725 s gives min
                            // 62, shown as "02", and 3725 % 60 = 5 gives "05", so the display
                            // reads "02:05".
                            if (min % 60 < 10) {
                                strMin = "0" + min % 60;
                            } else {
                                strMin = min % 60 + "";
                            }
                            String strS;
                            if (time % 60 < 10) {
                                strS = "0" + time % 60;
                            } else {
                                strS = time % 60 + "";
                            }
                            ridingtime.setText(strMin + ":" + strS);
                            // Formatted with one decimal in the default locale, so the separator
                            // can be a comma.
                            tv_distance.setText(String.format("%.1f", tripDistance));
                            // Scales the trip by 1600 per mile or 1000 per kilometre: 0.5 mi gives
                            // 800 and 0.5 km gives 500.
                            if (AppState.useMile) {
                                AppState.distanceMilage = tripDistance * 1600;
                            } else {
                                AppState.distanceMilage = tripDistance * 1000;
                            }
                        }
                    });
        }
    }

    /**
     * 停止计时器
     */
    public void onCancleTimer() {
        // The reference is kept after disposal so that onStartTimer sees isDisposed() and can
        // start a new timer.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public void onResume() {

    }

    public void onDestory() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // After this, data-updated messages no longer add to tripDistance.
        RxBus.get().unSubscribe(this);
    }

    public void onPause() {

    }

    private void initRxbus() {
        // Receives every String posted on the bus, but only the data-updated action changes
        // anything; errors go to an empty handler and are dropped.
        RxBus.get().doSubscribe(this, String.class, s -> {
            if ("com.pridanor.rocketskates.app.broadcast.data_updated".equals(s)) {
                // 0.0625 is 0.1 / 1.6, matching the 1600 factor used for miles in the timer.
                tripDistance += AppState.useMile ? 0.0625 : 0.1;    //每次数据更新累加0.1km，英里制下为0.0625mi
            }

        }, throwable -> {
        });
    }


    public void setModeClickListener(onModeClickListener modeClickListener) {
        this.modeClickListener = modeClickListener;
    }

    @Override
    public View initView() {
        // The static text views are reassigned here; iv_mode must be found before initPopupView,
        // which attaches this listener to it.
        View view = View.inflate(context, R.layout.bluetooth_connect_dashboard, null);
        iv_mode = view.findViewById(R.id.iv_mode);
        tv_distance = view.findViewById(R.id.tv_distance);
        ridingtime = view.findViewById(R.id.ridingtime);
        tv_unit = (com.danh32.fontify.TextView) view.findViewById(R.id.tv_unit);
        // 初始化PopupWindow切换模式弹框
        initPopupView();
        // Subscribes this holder on each initView call; onDestory is the only place that
        // unsubscribes.
        initRxbus();
        return view;
    }


    // 初始化pop弹出窗口
    private void initPopupView() {
        // Transparent wrapper around the popup content; a tap on it, outside the two mode icons,
        // dismisses the popup.
        LinearLayout layout = new LinearLayout(context);

        layout.setBackgroundColor(Color.TRANSPARENT);
        View view = View.inflate(context, R.layout.holder_ble_popup_up, null);
        mode_other1 = view.findViewById(R.id.iv_mode_other1);
        mode_other2 = view.findViewById(R.id.iv_mode_other2);
        iv_mode.setOnClickListener(this);
        mode_other1.setOnClickListener(this);
        mode_other2.setOnClickListener(this);
        layout.addView(view);
        // The popup is 190 dp square, converted with the system density.
        popupWindow = new PopupWindow(layout, dip2px(190), dip2px(190));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A non-null background lets the focusable popup be dismissed by touches outside it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.AnimationPreview);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }


    /**
     * 根据连接状态刷新界面
     *
     * @param data 连接类型
     */
    @Override
    public void refreshView(BaseHolder.ConnectType data) {
        // A null type only disables the mode button; the colours and texts keep their current
        // state.
        if (data == null) {
            iv_mode.setEnabled(false);
        } else {
            switch (data) {
                case NONE:
                    // Greys the views and shows zeros first, then clears the shared counters so
                    // the next connection starts from 0.
                    init2None();
                    resetTrip();
                    break;
                // Both blink connection types read the blink mode and use the BLINK speed source.
                case BL:
                case BLS:
                    swichSkateIcon(AppService.get().skate.getBlinkMode());
                    tripAndtime(SkateID.BLINK);
                    break;
                case RS:
                    swichSkateIcon(AppService.get().skate.getMode(SkateID.MASTER));
                    tripAndtime(SkateID.MASTER);
                    break;
                case RS5:
                    swichSkateIcon(AppService.get().skate.getMode(SkateID.MASTER));
                    tripAndtime(SkateID.MASTER);
                    break;
            }
        }
    }

    /**
     * Clears the static counters and the last distance; a running timer keeps ticking from these
     * zero values.
     */
    private void resetTrip() {
        parseUser = null;
        tripDistance = 0;
        time = 0;
        min = 0;
        AppState.lastdistanceMilage = 0;
    }

    private void tripAndtime(SkateID id) {
        // Only the first call after the view was disabled restores the colours and unit; later
        // calls just update the skate id.
        if (!iv_mode.isEnabled()) {
            iv_mode.setEnabled(true);
            tv_distance.setTextColor(Utils.getResColor(R.color.primary_text));
            tv_unit.setTextColor(Utils.getResColor(R.color.primary_text));
            ridingtime.setTextColor(Utils.getResColor(R.color.primary_text));
            tv_unit.setText(AppState.useMile ? "mi" : "km");
        }
        // Sets the static id the timer tick reads to choose between blink and MASTER speed.
        this.id = id;
    }

    private void swichSkateIcon(SkateMode mode) {
        // A null mode, or a call made while isChangeMode is false, changes nothing; otherwise the
        // two popup icons show the other modes in the fixed cycle BEGINNER, NORMAL, PERFORMANCE.
        if (mode != null && isChangeMode) {
            switch (mode) {
                case BEGINNER:
                    iv_mode.setImageResource(R.mipmap.beginner_2);
                    mode_other1.setImageResource(R.mipmap.normal_2);
                    mode_other2.setImageResource(R.mipmap.pro_2);
                    other1 = SkateMode.NORMAL;
                    other2 = SkateMode.PERFORMANCE;
                    break;
                case NORMAL:
                    iv_mode.setImageResource(R.mipmap.normal_2);
                    mode_other1.setImageResource(R.mipmap.pro_2);
                    mode_other2.setImageResource(R.mipmap.beginner_2);
                    other1 = SkateMode.PERFORMANCE;
                    other2 = SkateMode.BEGINNER;
                    break;
                case PERFORMANCE:
                    iv_mode.setImageResource(R.mipmap.pro_2);
                    mode_other1.setImageResource(R.mipmap.beginner_2);
                    mode_other2.setImageResource(R.mipmap.normal_2);
                    other1 = SkateMode.BEGINNER;
                    other2 = SkateMode.NORMAL;
                    break;
            }
        }
    }

    /**
     * Resets only the displayed texts and colours; the counters themselves are cleared by
     * resetTrip.
     */
    private void init2None() {
        iv_mode.setImageResource(R.mipmap.beginner_2);
        iv_mode.setEnabled(false);
        tv_distance.setTextColor(Utils.getResColor(R.color.secondary_text));
        tv_unit.setTextColor(Utils.getResColor(R.color.secondary_text));
        ridingtime.setTextColor(Utils.getResColor(R.color.secondary_text));
        tv_distance.setText("0.0");
        tv_unit.setText(AppState.useMile ? "mi" : "km");
        ridingtime.setText("00:00");
    }

    @Override
    public void onClick(View v) {
        // All taps are ignored while no skate is present.
        if (BasePortraitActivity.hasSkate()) {
            switch (v.getId()) {
                case R.id.iv_mode:
                    // The listener receives the popup after it has been shown.
                    showPopUp(v);
                    if (modeClickListener != null) {
                        modeClickListener.onclick(popupWindow);
                    }
                    break;
                case R.id.iv_mode_other1:
                    // Removing the pending reset means that rapid picks keep the one-second block
                    // running from the latest pick.
                    handler.removeCallbacks(modeRun);
                    AppService.get().skate.setMode(other1);
                    swichSkateIcon(other1);
                    // Blocks icon updates from refreshView until modeRun runs 1000 ms later.
                    isChangeMode = false;
                    handler.postDelayed(modeRun, 1000);
                    popupWindow.dismiss();
                    break;
                case R.id.iv_mode_other2:
                    handler.removeCallbacks(modeRun);
                    AppService.get().skate.setMode(other2);
                    swichSkateIcon(other2);
                    isChangeMode = false;
                    handler.postDelayed(modeRun, 1000);
                    popupWindow.dismiss();
                    break;
            }
        }
    }

    public int dip2px(float dipValue) {
        // Uses the system display density: at density 2.0, 190 dp gives 190 * 2 + 0.5 = 380.5,
        // truncated to 380.
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    private void showPopUp(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Places the popup's top-left corner 100 dp left of and 100 dp above the tapped view's
        // top-left corner on screen.
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY,
                location[0] - dip2px(100), location[1] - dip2px(100));
    }

    public interface onModeClickListener {
        void onclick(PopupWindow popupWindow);
    }

    public void setUnit() {
        // Changes only the unit label; the distance number and tripDistance are not converted.
        tv_unit.setText(AppState.useMile ? "mi" : "km");
    }
}
