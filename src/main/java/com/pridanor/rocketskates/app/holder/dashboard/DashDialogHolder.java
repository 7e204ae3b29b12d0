package com.pridanor.rocketskates.app.holder.dashboard;

import android.os.Bundle;
import android.view.View;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.pridanor.rocketskates.app.ui.BasePortraitActivity;
import com.danh32.fontify.TextView;

/**
 * Device dialog (dialog theme) opened from the dashboard's active connect button: shows the
 * connected skate's name and report and asks whether to disconnect it. It extends BaseActivity,
 * as a floating window does not ask for an orientation.
 */
public class DashDialogHolder extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(savedInstanceState);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_dash_dialog);
        // The skate may have gone between the tap and this screen.
        if (!BasePortraitActivity.hasSkate()) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.dash_dialog_name)).setText(AppService.get().skate.getName());
        ((TextView) findViewById(R.id.dash_dialog_report)).setText(AppService.get().skate.getReport());
        findViewById(R.id.dash_dialog_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BasePortraitActivity.hasSkate()) {
                    // Forgotten first, so the dashboard's scan does not connect it again.
                    AppState.lastDeviceAddr = null;
                    AppService.get().skate.disconnect();
                }
                finish();
            }
        });
        findViewById(R.id.dash_dialog_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
