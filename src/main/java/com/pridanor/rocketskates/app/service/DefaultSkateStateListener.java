/*
 * Turns skate SDK callbacks into app-wide broadcasts through the given context and keeps AppState
 * in step with the skate held by AppService. A connect records that skate's name and address and
 * stores the device list through Local. A disconnect clears the service's skate and cancels
 * uploads. A finished mileage starts an upload.
 */
package com.pridanor.rocketskates.app.service;

import android.content.Context;
import android.content.Intent;

import com.melnetix.r.sdk.Skate;
import com.melnetix.r.sdk.SkateStateListener;
import com.pridanor.rocketskates.app.controller.Local;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.utils.UploadUtil;

import java.util.ArrayList;

public class DefaultSkateStateListener implements SkateStateListener
{
    private Context context;

    public DefaultSkateStateListener(Context context)
    {
        this.context = context;
    }


    @Override
    public void onSkateStatusChanged(int oldStatus, int newStatus)
    {

        // 3: connected and ready, 0: disconnected
        if(newStatus == Skate.STATUS_CONNECTED) {
            // Nothing is recorded or broadcast if the service or its skate is not set yet.
            if(AppService.get() != null && AppService.get().skate != null) {
                broadcast("com.pridanor.rocketskates.app.broadcast.ble_device_connected");
                AppState.lastDeviceAddr = AppService.get().skate.getAddress();
                AppState.lastDeviceName = AppService.get().skate.getName();

                if(AppState.connectedSkates == null) AppState.connectedSkates = new ArrayList<>();
                // Removing and then inserting at index 0 puts the name at the front, most recent
                // first: [A, B, C] after connecting B becomes [B, A, C].
                AppState.connectedSkates.remove(AppService.get().skate.getName());
                AppState.connectedSkates.add(0, AppService.get().skate.getName());

                Local.storeDevice(context);
            }
        } else if(newStatus == Skate.STATUS_DISCONNECTED) {
            // Cleared before the broadcast, so receivers already see no current skate.
            AppService.get().skate = null;
            UploadUtil.cancel();
            broadcast("com.pridanor.rocketskates.app.broadcast.ble_device_disconnected");
        } else {
            // Any status other than connected or disconnected only sends the generic change
            // broadcast.
            broadcast("com.pridanor.rocketskates.app.broadcast.ble_device_status_changed");
        }
    }

    @Override
    public void onSkateDataSent()
    {
    }

    @Override
    public void onSkateDataReceived()
    {
        // Receivers are only told that data is available; the data itself is not attached.
        broadcast("com.pridanor.rocketskates.app.broadcast.ble_data_available");
    }

    @Override
    public void onMileageFinish() {
        UploadUtil.upLoad(context);
    }

    private void broadcast(String message)
    {
        context.sendBroadcast(new Intent(message));
    }
}
