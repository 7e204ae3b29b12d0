/*
 * Adds the skating distance since the last recorded reading to the current Parse user's challenge
 * progress and mileage, saves it in the background, then stops itself. With no user or no
 * AppService it stops at once. A gain of 100 or less also stops it without saving; otherwise it
 * stops once the save callback has run, whether or not the save failed.
 */
package com.pridanor.rocketskates.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melnetix.r.sdk.Skate;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.User;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class UpdateMileageService extends Service {
    private ParseUser parseUser;
    private com.melnetix.r.sdk.Skate skate;
    private int mileageUpCount = 0; // 上传里程操作执行次数

    public UpdateMileageService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ParseUser.getCurrentUser() == null || AppService.get() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        parseUser = ParseUser.getCurrentUser();
        skate = AppService.get().skate;
        if (parseUser != null) {
            double distance = AppState.distanceMilage - AppState.lastdistanceMilage;
            if (distance > 100) {
                double progress = parseUser.getDouble("challengeProgress");
                // The divisor is 5 * 20 * 48 = 4800, so a distance of 480 adds 0.1 to the stored
                // progress.
                progress += distance / (5 * 20 * 48);
                parseUser.put("challengeProgress", progress);
                // The int cast drops any fraction, e.g. 1000 + 480.7 is stored as 1480.
                parseUser.put("mileage", (int) (AppState.me.totalSkatingMileage + distance));

                parseUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // AppState.me is rebuilt from the saved user only on success;
                        // onMileageUpload is called either way, so a failed save still ends the
                        // service.
                        if (e == null) {
                            AppState.me = new User(parseUser);
                        }
                        onMileageUpload();
                    }
                });
            } else {
                stopSelf();
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void onMileageUpload() {
        mileageUpCount++;
        if (mileageUpCount == 1) // 判断什么时候结束service(现在一次里程上传操作就立即结束service)
            stopSelf();
    }

    /**
     * Binding throws, so this service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
