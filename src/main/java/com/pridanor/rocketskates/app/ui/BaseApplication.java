package com.pridanor.rocketskates.app.ui;

import android.app.Application;
import android.content.Intent;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.service.AppService;
import com.parse.Parse;

/**
 * The app's Application. Parse gets its app id and server URL from the settings in res/values,
 * then AppService is started; it sends the app_service_init broadcast once it is created.
 */
public class BaseApplication extends Application {
    /**
     * Set in onCreate. Utils and BaseHolder use it as the application context.
     */
    public static BaseApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());
        resetService();
    }

    /**
     * Starts AppService, or starts it again when it is gone.
     */
    public void resetService() {
        startService(new Intent(this, AppService.class));
    }
}
