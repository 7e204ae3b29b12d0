package com.pridanor.rocketskates.app.ui.main.control;

import android.os.Bundle;
import android.os.Handler;
import android.widget.SeekBar;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.BasePortraitActivity;

/**
 * Remote control of an RS5 skate: one throttle bar, -100..100 with 0 in the middle. Values above 0
 * drive, 0 coasts and values below 0 brake (Skate.setMovement(int) sends its remote controller
 * frame). The value is sent every SEND_INTERVAL; leaving sends a last coast.
 */
public class R5ControlActivity extends BasePortraitActivity {

    private static final long SEND_INTERVAL = 300;

    private SeekBar throttle;
    private Handler handler = new Handler();

    private Runnable sendRun = new Runnable() {
        @Override
        public void run() {
            if (isSkateConnected()) {
                AppService.get().skate.setMovement(throttle.getProgress() - 100);
            }
            handler.postDelayed(sendRun, SEND_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(savedInstanceState);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_r5_control);
        throttle = findViewById(R.id.control_throttle);
        throttle.setOnSeekBarChangeListener(new ControlActivity.ReleaseListener(100));
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(sendRun);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(sendRun);
        throttle.setProgress(100);
        if (isSkateConnected()) {
            AppService.get().skate.setMovement(0);
        }
        super.onPause();
    }
}
