/*
 * Started Android service that records the connected skate's name in the current Parse user's
 * "serialNums" and "devices" arrays and saves the user when either changed. onStartCommand takes
 * the user and the skate held by AppService; for a connected skate it counts the start in
 * deviceUptotal and runs putUserDeviceInfo. Each finished upload path calls onDeviceUpload, which
 * stops the service once finished uploads equal counted starts. START_NOT_STICKY means the system
 * does not restart it after killing it.
 */
package com.pridanor.rocketskates.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.melnetix.r.sdk.Skate;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.BasePortraitActivity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateDeviceService extends Service {
    /**
     * Taken from AppService in onStartCommand; if AppService.get() is null it keeps the value from
     * an earlier start.
     */
    private Skate skate;
    private ParseUser parseUser;
    /**
     * Uploads finished so far; compared against deviceUptotal in onDeviceUpload.
     */
    private int deviceUpCount = 0;
    /**
     * Starts at 0 and grows by one for each start with a connected skate. After a single such
     * start it is 1, so one onDeviceUpload call is needed before the service stops.
     */
    private int deviceUptotal = 0;

    public UpdateDeviceService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is meant to be started, not bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ParseUser.getCurrentUser() == null) {
            this.stopSelf();
        }
        parseUser = ParseUser.getCurrentUser();
        if (AppService.get() != null) {
            skate = AppService.get().skate;
        }
        Log.e("UpdateDeviceService", "onStartCommand: sucess");

        // Only a connected skate adds to deviceUptotal; otherwise the service stops at once.
        if (skate != null && skate.isConnected()) {
            deviceUptotal++;
            putUserDeviceInfo();
        } else {
            this.stopSelf();
        }
        // The system does not recreate the service after killing it, so an unfinished upload is
        // not resumed.
        return START_NOT_STICKY;
    }

    private void onDeviceUpload() {
        deviceUpCount++;
        // Equality, not greater-or-equal: with two starts, deviceUptotal is 2 and the service
        // stops on the second finished upload, not the first.
        if (deviceUpCount == deviceUptotal) {
            this.stopSelf();
        }
    }

    private void putDeviceInfo(ParseObject deviceParseObject) {
        boolean hasMileageLarge = true;
        if (null != deviceParseObject) {
            AppState.lastDeviceName = deviceParseObject.getString(
                    "nickName");
            if (skate.getMileage() -
                    deviceParseObject.getInt("odometer") > 100) {
                hasMileageLarge = true;
            }
            else {
                hasMileageLarge = false;
            }
        }
        else {
            deviceParseObject = new ParseObject(
                    "Device");
            deviceParseObject.put(
                    "serialNumber", skate.getName());
            deviceParseObject.put(
                    "nickName", skate.getName());
            deviceParseObject.put(
                    "versionNum", skate.getModel());
            hasMileageLarge = true;
        }

        AppState.lastDevice = deviceParseObject;

        if (hasMileageLarge) {
            deviceParseObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (null == e) {
                        Log.e("UpdateDeviceService", "onStartCommand: sucess");
                    }
                    onDeviceUpload();
                }
            });
        } else {
            onDeviceUpload();
        }
    }

    private void UpdateChallange(final float odometerDelta) {
        ParseQuery<ParseObject> query =
                ParseQuery.getQuery("Challenge");
        query.whereEqualTo("status", "1");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (null == parseObject) {
                    return;
                }
                double pro = (double) odometerDelta / parseObject.getInt(
                        "totalDistance");
                double progress = parseUser.getDouble(
                        "challengeProgress");
                parseUser.put("challengeProgress",
                        progress + pro);
                parseUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        Log.e("UpdateDeviceService", "challengeProgress: sucess");
                        onDeviceUpload();
                    }
                });
            }
        });
    }

    private void putUserDeviceInfo() {
        if (!BasePortraitActivity.hasSkate()) {
            return;
        }

        if (AppService.get().skate.getName() == null || parseUser == null) {
            return;
        }
        skate = AppService.get().skate;
        JSONArray deviceJsaonArray;
        boolean adddevices = true;

        if (parseUser.getJSONArray("devices") != null) {
            deviceJsaonArray = parseUser.getJSONArray("devices");
            // Two entries means both kinds are already listed, so nothing is added. Otherwise the
            // first entry decides: ["RocketSkates"] with skate "B12" becomes ["RocketSkates",
            // "Blink"]; a first entry of "Blink" with skate "R7" gets "RocketSkates" appended.
            if (deviceJsaonArray.length() != 2) {
                try {
                    if (deviceJsaonArray.getString(0).equals("RocketSkates")) {
                        if (skate.getName().startsWith("B")) {
                            deviceJsaonArray.put("Blink");
                        } else {
                            adddevices = true;
                        }
                    } else {
                        if (skate.getName().startsWith("R")) {
                            deviceJsaonArray.put("RocketSkates");
                        } else {
                            // A skate whose name starts with neither "R" here leaves the devices
                            // array unsaved.
                            adddevices = false;
                        }
                    }
                } catch (JSONException e) {
                    // An empty array reaches here, since getString(0) throws; adddevices stays
                    // true, so the unchanged empty array is still written back.
                    e.printStackTrace();
                }
            } else {
                adddevices = false;
            }
        } else {
            // A user with no devices array gets one seeded with the skate's kind.
            deviceJsaonArray = new JSONArray();
            // Any name not starting with "B" is seeded as "RocketSkates".
            deviceJsaonArray.put(skate.getName().startsWith("B") ? "Blink" : "RocketSkates");
        }

        JSONArray serialNumberJsaonArray;
        boolean addserialNums = true;
        if (parseUser.getJSONArray("serialNums") != null) {
            serialNumberJsaonArray = parseUser.getJSONArray("serialNums");
            // Stops at the first entry equal to the skate name; a match means the serial number is
            // already stored and no save is needed for it.
            for (int i = 0; i < serialNumberJsaonArray.length(); i++) {
                try {
                    if (skate.getName().equals(serialNumberJsaonArray.getString(i).toString())) {
                        addserialNums = false;
                        break;
                    }
                } catch (JSONException e) {
                    // An unreadable entry is skipped and the scan goes on to the next one.
                    e.printStackTrace();
                }
            }
        } else {
            serialNumberJsaonArray = new JSONArray();
        }

        if (addserialNums) {
            serialNumberJsaonArray.put(skate.getName());
            // Writing the array back with put is what marks the field for saving on the user
            // object.
            parseUser.put("serialNums", serialNumberJsaonArray);
        }

        if (adddevices) {
            parseUser.put("devices", deviceJsaonArray);
        }

        // Each branch calls onDeviceUpload exactly once, so the start counted in onStartCommand is
        // matched by one upload.
        if (addserialNums || adddevices) {
            parseUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // Runs whether or not the save succeeded; the ParseException is not checked.
                    onDeviceUpload();
                }
            });

        } else {
            onDeviceUpload();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
