package com.pridanor.rocketskates.app.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.pridanor.rocketskates.app.service.AppService;

/**
 * A screen held in portrait, with the skate connection checks its callers share.
 */
public class BasePortraitActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * True when AppService has a skate, whatever its link state.
     */
    public static boolean hasSkate() {
        return AppService.get() != null && AppService.get().skate != null;
    }

    /**
     * True when AppService has a skate and that skate reports itself connected.
     */
    public static boolean isSkateConnected() {
        return hasSkate() && AppService.get().skate.isConnected();
    }
}
