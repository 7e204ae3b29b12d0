package com.pridanor.rocketskates.app.ui.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The same round gauge as BatteryProgressBar, set directly with setProgress.
 */
public class SpeedProgressBar extends BatteryProgressBar {

    public SpeedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
