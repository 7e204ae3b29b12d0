package com.pridanor.rocketskates.app.ui.main.control;

import android.os.Bundle;
import android.os.Handler;
import android.widget.SeekBar;

import com.melnetix.r.sdk.SkateControl;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.BasePortraitActivity;

/**
 * Remote control of an RS skate: throttle 0..100 and steering -100..100 (bar centre is 0). While
 * shown, the skate is in REMOTE control, which sends no heartbeat, so the movement is sent every
 * SEND_INTERVAL. Leaving stops the skate and then puts it back to QUERY polling.
 */
public class ControlActivity extends BasePortraitActivity {

    private static final long SEND_INTERVAL = 300;

    private SeekBar throttle, steering;
    private Handler handler = new Handler();

    private Runnable sendRun = new Runnable() {
        @Override
        public void run() {
            send(throttle.getProgress(), steering.getProgress() - 100);
            handler.postDelayed(sendRun, SEND_INTERVAL);
        }
    };

    private Runnable queryRun = new Runnable() {
        @Override
        public void run() {
            if (isSkateConnected()) {
                AppService.get().skate.setControl(SkateControl.QUERY);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(savedInstanceState);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_control);
        throttle = findViewById(R.id.control_throttle);
        steering = findViewById(R.id.control_steering);
        throttle.setOnSeekBarChangeListener(new ReleaseListener(0));
        steering.setOnSeekBarChangeListener(new ReleaseListener(100));
    }

    private void send(int speed, int angle) {
        if (isSkateConnected()) {
            // setMovement sends only values that differ from the pending ones, which every answer
            // of the skate resets to 0; marking the speed stale makes each call go out.
            AppService.get().skate.setSpeed(-1);
            AppService.get().skate.setMovement(speed, angle);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.removeCallbacks(queryRun);
        if (isSkateConnected()) {
            AppService.get().skate.setControl(SkateControl.REMOTE);
        }
        handler.post(sendRun);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(sendRun);
        throttle.setProgress(0);
        steering.setProgress(100);
        send(0, 0);
        // QUERY only after the stop has gone out in REMOTE control (setMovement sends it 100 ms on).
        handler.postDelayed(queryRun, SEND_INTERVAL);
        super.onPause();
    }

    /**
     * A bar that is let go returns to its rest value, so the skate is only driven while held.
     */
    static class ReleaseListener implements SeekBar.OnSeekBarChangeListener {
        private int rest;

        ReleaseListener(int rest) {
            this.rest = rest;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekBar.setProgress(rest);
        }
    }
}
