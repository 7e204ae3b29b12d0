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
 * SEND_INTERVAL. Leaving stops the skate and puts it back to QUERY polling.
 */
public class ControlActivity extends BasePortraitActivity {

    private static final long SEND_INTERVAL = 300;

    private SeekBar throttle, steering;
    private Handler handler = new Handler();

    private Runnable sendRun = new Runnable() {
        @Override
        public void run() {
            // Skate sends only values that differ from the ones still pending since its last
            // answer, so a held bar goes out again after every answer.
            if (isConnecting()) {
                AppService.get().skate.setMovement(throttle.getProgress(), steering.getProgress() - 100);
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
        setContentView(R.layout.activity_control);
        throttle = (SeekBar) findViewById(R.id.control_throttle);
        steering = (SeekBar) findViewById(R.id.control_steering);
        throttle.setOnSeekBarChangeListener(new ReleaseListener(0));
        steering.setOnSeekBarChangeListener(new ReleaseListener(100));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isConnecting()) {
            AppService.get().skate.setControl(SkateControl.REMOTE);
        }
        handler.post(sendRun);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(sendRun);
        throttle.setProgress(0);
        steering.setProgress(100);
        if (isConnecting()) {
            AppService.get().skate.setMovement(0, 0);
            AppService.get().skate.setControl(SkateControl.QUERY);
        }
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
