/*
 * Builds the dashboard screen from four holders (progress, Bluetooth connect, challenge and
 * chart), each added into its own frame layout, and keeps them in step with the skate's
 * connection. Connection news arrives as broadcasts: data available maps the skate model to a
 * connect type that is pushed into every holder, connected starts the connect holder's timer and
 * the update service, and disconnected puts the holders back to NONE and scans again. initScanner
 * looks for the remembered address and, on a match, replaces AppService's skate with a new one and
 * connects it; on a scan error it retries one second later through the shared handler. Integers
 * posted on RxBus either set the connect button's device name or refresh every holder's units. The
 * receiver, the bus subscription and the handler are created in onCreateView and released in
 * onDestroyView.
 */
package com.pridanor.rocketskates.app.ui.main.dashboard;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Toast;

import com.melnetix.r.sdk.LightMode;
import com.melnetix.r.sdk.Skate;
import com.melnetix.r.sdk.SkateScanner;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.holder.BaseHolder;
import com.pridanor.rocketskates.app.holder.dashboard.BLEConnectHolder;
import com.pridanor.rocketskates.app.holder.dashboard.ChallengeHolder;
import com.pridanor.rocketskates.app.holder.dashboard.ChartHolder;
import com.pridanor.rocketskates.app.holder.dashboard.DashDialogHolder;
import com.pridanor.rocketskates.app.holder.dashboard.ProgressHolder;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.service.DefaultSkateStateListener;
import com.pridanor.rocketskates.app.service.UpdateDeviceService;
import com.pridanor.rocketskates.app.ui.BaseApplication;
import com.pridanor.rocketskates.app.ui.BasePortraitActivity;
import com.pridanor.rocketskates.app.ui.main.MainActivity;
import com.pridanor.rocketskates.app.ui.main.control.ControlActivity;
import com.pridanor.rocketskates.app.ui.main.control.R5ControlActivity;
import com.pridanor.rocketskates.app.ui.status.ConnectActivity;
import com.pridanor.rocketskates.app.utils.Utils;
import com.pridanor.rocketskates.app.utils.rxbus.RxBus;
import com.danh32.fontify.TextView;

import io.reactivex.functions.Consumer;

public class DashboardFragment1 extends Fragment {

    private BLEConnectHolder bleConnectHolder;
    private ProgressHolder progressHolder;
    /**
     * Shared scanner singleton; its isScanning state is what keeps repeated initScanner calls from
     * starting a second scan.
     */
    private SkateScanner scanner = SkateScanner.get();
    private ChallengeHolder challengeHolder;
    private ChartHolder chartHolder;
    FrameLayout fl_dash_challenge;
    FrameLayout fl_dash_chart;
    private Context mActivity;
    private TextView connectbutton;
    /**
     * Static, but recreated in each onCreateView and set to null in onDestroyView; ScanRun is
     * posted on it for scan retries.
     */
    private static Handler handler;
    private View view;
    /**
     * Posted 1000 ms after a scan error so the scan for the remembered device is tried again.
     */
    private Runnable ScanRun = new Runnable() {
        @Override
        public void run() {
            initScanner();
        }
    };
    /**
     * Connect type last derived from the skate model by updateSkateInfo, or NONE; the progress
     * holder's click listener reads it to pick a control screen or the light toggle.
     */
    public static BaseHolder.ConnectType type;
    /**
     * Set on every onCreateView so getScrollView returns the scroll view of the most recently
     * created view.
     */
    public static ScrollView scrollView;
    private static DashboardFragment1 fragment1;

    /**
     * Creates one instance lazily and keeps it in a static field, so every later call returns that
     * same object.
     */
    public static DashboardFragment1 getInstence() {
        if (fragment1 == null) {
            fragment1 = new DashboardFragment1();
        }
        return fragment1;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for building intents and starting UpdateDeviceService outside the lifecycle
        // callbacks.
        mActivity = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dashboard_fragment, container, false);
        Toolbar toolbar = view.findViewById(R.id.dashboard_toolbar);
        connectbutton = view.findViewById(R.id.btn_connect_name);
        scrollView = view.findViewById(R.id.scroll);
        handler = new Handler();
        // The holders are built before the receiver and the bus subscription are set up, because
        // both callbacks call straight into them.
        initProgress();
        initBLeConnect();
        initChallenge();
        initChart();
        initConnectBtn();

        // Registered on the activity, so it must be unregistered in onDestroyView; it stays live
        // between those two calls.
        getActivity().registerReceiver(broadcastReceiver, buildBroadcastIntentFilter());
        initRxbus();
        // Run last because it writes to connectbutton; when the skate is not connected, the
        // skateDisabled call in onResume calls it again, and the isScanning check stops that
        // second call from starting another scan.
        initScanner();
        return view;
    }

    private void initRxbus() {

        // The subscription is keyed by this fragment, and unSubscribe(this) in onDestroyView
        // removes it.
        RxBus.get().doSubscribe(this, Integer.class, new Consumer<Integer>() {

            @Override
            public void accept(Integer integer) throws Exception {

                Log.e("initRxbus", "initRxbus" + integer);
                // 1000 carries a new device name, anything else a unit change
                if (integer == 1000) {
                    Log.e("initRxbus", "initRxbus" + AppState.lastDeviceName);
                    connectbutton.setText(AppState.lastDeviceName);

                } else {
                    progressHolder.setUnit();
                    bleConnectHolder.setUnit();
                    challengeHolder.setUnit();
                    chartHolder.setUnit();

                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {

            }
        });
    }

    public static ScrollView getScrollView() {
        return scrollView;
    }

    /**
     * The button's activated flag stands for "connected": the click listener reads it, so the
     * state set here decides between the device dialog and ConnectActivity. setHolderModel calls
     * this again, so the listener is replaced each time.
     */
    private void initConnectBtn() {
        if (BasePortraitActivity.isSkateConnected()) {
            connectbutton.setActivated(true);
            connectbutton.setBackgroundResource(R.drawable.shape_progressbar_progress);
            connectbutton.setText(AppState.lastDeviceName);
        } else {
            connectbutton.setActivated(false);
            connectbutton.setBackgroundResource(R.drawable.shape_progressbar_progress_enable);
        }
        connectbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectbutton.isActivated()) {
                    startActivity(new Intent(mActivity, DashDialogHolder.class));
                } else {
                    // With no Bluetooth hardware a toast is shown and ConnectActivity is not
                    // opened.
                    if (!scanner.hasBluetooth()) {
                        Toast.makeText(getContext(), "当前手机不支持蓝牙设备！", Toast.LENGTH_SHORT).show();
                    } else {
                        startActivity(new Intent(mActivity, ConnectActivity.class));
                    }
                }
            }
        });


    }


    /**
     * Scans only when no scan is running, an address is remembered and the phone has Bluetooth; if
     * Bluetooth is switched off it shows a toast and does not scan. Otherwise it shows the
     * scanning text, installs the found and error listener, and starts the scan.
     */
    public void initScanner() {

        if (!scanner.isScanning() && AppState.lastDeviceAddr!=null&&scanner.hasBluetooth()) {
            if (scanner.hasBluetooth() && !scanner.isBluetoothEnabled()) {
                Utils.showToast("蓝牙未打开！");

            } else {

                connectbutton.setText(getString(R.string.scaning_device));
                scanner.setLastDeviceFoundListener(new SkateScanner.LastDeviceFoundListener() {
                    @Override
                    public void FoundLastDevice(BluetoothDevice device) {

                        // Only the exact remembered address is acted on; other devices reported by
                        // the scanner are ignored.
                        if (device.getAddress().equals(AppState.lastDeviceAddr)) {

                            // A skate that is still linked is disconnected first, so the new Skate
                            // does not sit next to an old live link; failures there are only
                            // logged.
                            if (BasePortraitActivity.hasSkate()&&AppService.get().skate.getStatus() != Skate.STATUS_DISCONNECTED) {
                                try {
                                    AppService.get().skate.disconnect();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            connectbutton.setText(getString(R.string.start_connect));
                            SkateScanner.get().getSkateList().clear();
                            AppService.get().skate = new Skate(device);
                            // The listener and the connect call get the application context, so
                            // they do not hold on to the activity.
                            AppService.get().skate.setSkateStateListener(new DefaultSkateStateListener(getActivity().getApplicationContext()));
                            AppService.get().skate.connect(getActivity().getApplicationContext());
                        }
                    }

                    @Override
                    public void onError() {
                        // When the activity is not finishing, the button goes back to the tap
                        // text, the list is cleared and ScanRun is posted to try again in 1000 ms,
                        // so errors lead to a retry every second.
                        if (!getActivity().isFinishing()) {
                            connectbutton.setText(getString(R.string.tap_connect));
                            SkateScanner.get().getSkateList().clear();
                            handler.postDelayed(ScanRun, 1000);

                        }
                    }
                });
                scanner.startScan();
            }
        }
    }

    private void initProgress() {
        FrameLayout fl_progress = view.findViewById(R.id.fl_progress);
        progressHolder = new ProgressHolder();
        fl_progress.addView(progressHolder.getContentView());
        progressHolder.setonControlClickListener(new ProgressHolder.onControlClickListener() {
            @Override
            public void onclick(View view) {
                // Acts only with a skate that has a name and a type other than NONE: RS opens
                // ControlActivity, RS5 opens R5ControlActivity, BLS toggles the light, and BL does
                // nothing.
                if (BasePortraitActivity.hasSkate() && AppService.get().skate.getName() != null && type != BaseHolder.ConnectType.NONE) {
                    if (type == BaseHolder.ConnectType.RS) {
                        getActivity().startActivity(new Intent(getActivity(), ControlActivity.class));

                    } else if (type == BaseHolder.ConnectType.RS5) {
                        startActivity(new Intent(getActivity(), R5ControlActivity.class));
                    } else if (type == BaseHolder.ConnectType.BLS) {
                        // OPEN_LIGHT holds the current light state: when it is false, the icon
                        // becomes light_on, OPEN is sent and the flag turns true; the next tap
                        // reverses all three.
                        if (progressHolder.OPEN_LIGHT) {

                            ((ImageView) view).setImageResource(R.mipmap.light_off);
                            AppService.get().skate.setBlinkSLight(LightMode.CLOSE);
                            progressHolder.OPEN_LIGHT = !progressHolder.OPEN_LIGHT;
                        } else {
                            ((ImageView) view).setImageResource(R.mipmap.light_on);
                            AppService.get().skate.setBlinkSLight(LightMode.OPEN);
                            progressHolder.OPEN_LIGHT = !progressHolder.OPEN_LIGHT;
                        }
                    }

                }


            }
        });
    }

    private void initBLeConnect() {

        FrameLayout fl_bluetooth_connect = view.findViewById(R.id.fl_bluetooth_connect);
        bleConnectHolder = new BLEConnectHolder();
        fl_bluetooth_connect.addView(bleConnectHolder.getContentView());
        bleConnectHolder.setModeClickListener(new BLEConnectHolder.onModeClickListener() {
            @Override
            public void onclick(PopupWindow popup_coast_mode) {
                // dim the window while the popup is shown
                final Window window = getActivity().getWindow();
                // The same params object is reused by the dismiss listener, so setting alpha back
                // to 1 restores the window the popup dimmed to 0.5.
                final WindowManager.LayoutParams lp = window.getAttributes();
                lp.alpha = 0.5f;
                window.setAttributes(lp);
                popup_coast_mode.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        lp.alpha = 1f;
                        window.setAttributes(lp);
                    }
                });
            }
        });

    }

    private void initChallenge() {
        fl_dash_challenge = view.findViewById(R.id.fl_dash_challenge);
        // The challenge holder is given the frame it will be added to.
        challengeHolder = new ChallengeHolder(fl_dash_challenge);
        fl_dash_challenge.addView(challengeHolder.getContentView());

    }

    private void initChart() {
        fl_dash_chart = view.findViewById(R.id.fl_dash_chart);
        chartHolder = new ChartHolder();
        // Starts the chart with no connect type; its refresh callback rebuilds the challenge view
        // so both show the same data.
        chartHolder.setData(null);
        chartHolder.setOnRefreshMlieage(new ChartHolder.onRefreshMlieage() {
            @Override
            public void onCLick() {
                challengeHolder.initView();
            }
        });
        fl_dash_chart.addView(chartHolder.getContentView());


    }


    /**
     * initScanner may set the scanning text, but the tap text written next replaces it, so after a
     * disconnect the button reads tap-to-connect whether or not a scan started.
     */
    private void skateDisabled() {
        initScanner();
        connectbutton.setText(getString(R.string.tap_connect));
        bleConnectHolder.onCancleTimer();

        setHolderModel(BaseHolder.ConnectType.NONE);
    }

    /**
     * Starts the connect holder's timer and the service that updates the device.
     */
    private void skateEnabled() {
        bleConnectHolder.onStartTimer();
        mActivity.startService(new Intent(mActivity, UpdateDeviceService.class));

    }


    /**
     * Maps the skate model to a connect type: R1, R2 and R3 give RS5, B1 gives BL, B2 gives BLS,
     * and any other model gives RS; for example "R2" gives RS5, so a progress click opens
     * R5ControlActivity. With no skate, only the static type becomes NONE and the holders are left
     * as they are.
     */
    private void updateSkateInfo() {
        if (AppService.get().skate == null) {
            type = BaseHolder.ConnectType.NONE;
        } else {
            Skate skate = AppService.get().skate;
            switch (skate.getModel()) {
                case "R1":
                case "R2":
                case "R3":
                    type = BaseHolder.ConnectType.RS5;
                    break;
                case "B1":
                    type = BaseHolder.ConnectType.BL;
                    break;
                case "B2":
                    type = BaseHolder.ConnectType.BLS;
                    break;
                default:
                    type = BaseHolder.ConnectType.RS;
            }
            setHolderModel(type);
        }


    }

    /**
     * If AppService is gone, the service is started again, a toast is shown, and the holders are
     * put in NONE, which they show without the service (it is created only after this returns).
     */
    private void setHolderModel(BaseHolder.ConnectType type) {
        if (AppService.get() == null) {
            BaseApplication.application.resetService();
            Utils.showToast(getString(R.string.connection_failed));
            if (BasePortraitActivity.isSkateConnected()) {
                AppService.get().skate.disconnect();
            }
            DashboardFragment1.type = BaseHolder.ConnectType.NONE;
            type = DashboardFragment1.type;
        }
        // Every holder gets the same type, then the connect button is rebuilt to match the
        // connection state.
        progressHolder.setData(type);
        bleConnectHolder.setData(type);
        chartHolder.setData(type);
        challengeHolder.setData(type);
        initConnectBtn();


    }

    /**
     * Set only by showProcessDialog, so cancleProcessDialog does nothing until a progress dialog
     * has been shown.
     */
    MainActivity main = null;

    public void showProcessDialog() {
        main = (MainActivity) getActivity();
        main.showProgress(getString(R.string.connect_to_last));
    }

    public void cancleProcessDialog() {

        if (main != null) {
            main.cancelProgress();
        }

    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Data available leads to updateSkateInfo, connected to skateEnabled and hiding the
            // progress dialog, and disconnected to skateDisabled.
            if (intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.ble_data_available")) {
                updateSkateInfo();

            } else if (intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.ble_device_connected")) {
                skateEnabled();
                cancleProcessDialog();
            } else if (intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.ble_device_disconnected")) {
                skateDisabled();
            }
            // Checked apart from the chain above; it reloads the challenge and chart data.
            if (intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.data_updated")) {

                challengeHolder.refreshView(null);
                chartHolder.initDate();
            }
        }
    };

    /**
     * Holds the four actions the receiver handles; any other action would not reach it.
     */
    private IntentFilter buildBroadcastIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pridanor.rocketskates.app.broadcast.ble_data_available");
        filter.addAction("com.pridanor.rocketskates.app.broadcast.ble_device_connected");
        filter.addAction("com.pridanor.rocketskates.app.broadcast.ble_device_disconnected");
        filter.addAction("com.pridanor.rocketskates.app.broadcast.data_updated");

        return filter;
    }


    @Override
    public void onDestroyView() {
        // The connect holder is torn down, ScanRun and all other queued work are removed, and only
        // then is the handler nulled.
        bleConnectHolder.onDestory();
        handler.removeCallbacks(ScanRun);
        handler.removeCallbacksAndMessages(null);
        handler = null;
        // Unregistering and stopping the animation share one try, so a failure is only logged and
        // the teardown below still runs.
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
            progressHolder.stopProgressAnim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        RxBus.get().unSubscribe(this);
        super.onDestroyView();

        // A scan still running is stopped, and any progress dialog it opened is closed.
        if (scanner.isScanning()) {
            scanner.stopScan();
            cancleProcessDialog();
        }


    }


    @Override
    public void onResume() {
        super.onResume();
        // Every resume resumes the connect holder and refreshes the units of three holders before
        // the connection check below.
        bleConnectHolder.onResume();
        progressHolder.setUnit();
        challengeHolder.setUnit();
        chartHolder.setUnit();
        // A missing service or skate counts as disconnected, so every resume without a live link
        // resets the holders and restarts the scan.
        if (!BasePortraitActivity.isSkateConnected()) {
            skateDisabled();
        }

    }

    @Override
    public void onPause() {
        // The connect holder is paused, and a failure while stopping the progress animation is
        // only logged so super.onPause() still runs.
        bleConnectHolder.onPause();
        try {
            progressHolder.stopProgressAnim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }
}
