/*
 * Syncs skate usage to a Parse backend and keeps one repeating timer that pokes the connected
 * skate. upLoad looks up the Device row whose serialNumber is the skate's name. If there is no
 * match, it creates the row and links the current user. If there is exactly one, it turns the gap
 * between the skate's mileage and the stored odometer into device history, user mileage, challenge
 * progress and a UsageRecord. uploadMileageUpdate and uploadUsageRecord do the same accounting for
 * a given mileage against AppState.lastDevice, while the static mDisposable is what lets interval
 * and cancel share a single timer.
 */
package com.pridanor.rocketskates.app.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.User;
import com.pridanor.rocketskates.app.holder.dashboard.BLEConnectHolder;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.BasePortraitActivity;
import com.pridanor.rocketskates.app.utils.rxbus.RxBus;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class UploadUtil {
    private static final String TAG = "UploadUtil";
    /**
     * Set through doOnSubscribe so cancel can dispose it, and interval starts a new timer only
     * while this is null or already disposed.
     */
    private static Disposable mDisposable;

    /**
     * time is both the first delay and the period in milliseconds, so interval(3000) ticks at 3 s,
     * 6 s and so on; calling it while a timer runs does nothing.
     */
    public static void interval(long time) {
        if (mDisposable == null || mDisposable.isDisposed()) {
            Observable.interval(time, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> mDisposable = disposable)
                    .subscribe(aLong -> {
                        // The connection is checked on each tick, so ticks while disconnected do
                        // nothing but the timer keeps running.
                        if (BasePortraitActivity.isSkateConnected()) {
                            AppService.get().skate.setOutboundCount(1);
                        }
                    });
        }
    }

    /**
     * Calling this twice is harmless because the second call sees isDisposed, and afterwards
     * interval can start a fresh timer.
     */
    public static void cancel() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
            Log.e(TAG, "====定时器取消======");
        }
    }

    /**
     * mContext is only used to send broadcasts from the save callbacks.
     */
    public static void upLoad(Context mContext) {
        if (BasePortraitActivity.hasSkate()) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Device");
            query.whereEqualTo("serialNumber", AppService.get().skate.getName());
            query.findInBackground((objects, e) -> {
                // hasSkate is checked again because the skate may be gone by the time the query
                // returns.
                if (e == null && BasePortraitActivity.hasSkate()) {
                    // With more than one matching device neither branch runs and only the timer is
                    // started.
                    if (objects.size() == 0) {
                        ParseObject deviceBle = new ParseObject("Device");
                        deviceBle.put("serialNumber", AppService.get().skate.getName());
                        deviceBle.put("nickName", AppService.get().skate.getName());
                        // Seeding odometer with the current mileage makes the next sync's gap
                        // start from zero.
                        deviceBle.put("odometer", AppService.get().skate.getMileage());
                        ParseUser pUser = ParseUser.getCurrentUser();
                        if (pUser != null) {
                            ParseRelation relation = deviceBle.getRelation("user");
                            relation.add(pUser);
                        }
                        // lastDevice is only set once the new row has saved successfully.
                        deviceBle.saveInBackground(e1 -> {
                            if (e1 == null) {
                                AppState.lastDevice = deviceBle;
                            }
                        });
                        if (pUser != null) {
                            // The callback ignores e1, so AppState.me is rebuilt and the broadcast
                            // is sent whatever the save result.
                            pUser.saveInBackground(e1 -> {
                                AppState.me = new User(pUser);
                                mContext.sendBroadcast(new Intent("com.pridanor.rocketskates.app.broadcast.data_updated"));
                            });
                        }
                    } else if (objects.size() == 1) {
                        ParseObject device = objects.get(0);
                        ParseUser pUser = ParseUser.getCurrentUser();
                        AppState.lastDeviceName = device.getString("nickName");
                        RxBus.get().post(1000);
                        if (pUser != null) {
                            ParseRelation relation = device.getRelation("user");
                            relation.add(pUser);
                        }
                        // The gap is truncated to int, e.g. mileage 1250.7 against odometer 1100
                        // gives 150.
                        int odometer = (int) (AppService.get().skate.getMileage() - device.getInt("odometer"));
                        // Only a gap of at least 100 is synced, and only to a signed-in user, so
                        // smaller gaps keep adding up until they cross it.
                        if (odometer > 99 && pUser != null) {
                            // History stores the skate's full current mileage, not the gap, and a
                            // missing array is started empty.
                            JSONArray array = device.getJSONArray("history");
                            if (array == null) {
                                array = new JSONArray();
                            }
                            try {
                                array.put(AppService.get().skate.getMileage());
                                device.put("history", array);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            // Advancing by the truncated gap, 1100 + 150 = 1250, leaves the 0.7
                            // remainder to be counted in a later gap.
                            device.put("odometer", device.getInt("odometer") + odometer);
                            device.saveInBackground(e1 -> {
                                if (e1 == null) {
                                    AppState.lastDeviceName = device.getString("nickName");
                                    AppState.lastDevice = device;
                                }
                            });
                            // User mileage is built from the cached AppState.me total plus the
                            // gap, not from the value on the server.
                            pUser.put("mileage", (int) (AppState.me.totalSkatingMileage + odometer));
                            //挑战进行中时更新挑战进度
                            if (AppState.ischallenge && AppState.challengeTotals != 0) {
                                pUser.put("challengeProgress", pUser.getDouble("challengeProgress") + ((double) odometer / AppState.challengeTotals));
                                if (pUser.getDouble("challengeProgress") > 1 && pUser.getInt("pointIsAdd") != 1) {
                                    pUser.put("point", AppState.me.point + 100);
                                    pUser.put("pointIsAdd", 1);
                                    pUser.put("challengeNum", pUser.getInt("challengeNum") + 1);
                                }
                            }
                            // AppState.me is only rebuilt when the save succeeds.
                            pUser.saveInBackground(e1 -> {
                                if (e1 == null) {
                                    AppState.me = new User(pUser);
                                }
                            });
                            // The record is saved alongside the device and user saves, and its
                            // callback notifies through both RxBus and an Intent whatever the
                            // result.
                            ParseObject usageRecord = new ParseObject("UsageRecord");
                            usageRecord.put("distance", odometer);
                            // Duration is getMin() * 60 + the seconds within the minute, as getTime()
                            // counts all seconds. For example, 3 min 20 s gives 200.
                            usageRecord.put("duration", BLEConnectHolder.getMin() * 60 + BLEConnectHolder.getTime() % 60);
                            usageRecord.put("source", "sync");
                            usageRecord.put("user", pUser);
                            usageRecord.put("device", device);
                            usageRecord.saveInBackground(e1 -> {
                                RxBus.get().post("com.pridanor.rocketskates.app.broadcast.data_updated");
                                mContext.sendBroadcast(new Intent("com.pridanor.rocketskates.app.broadcast.data_updated"));
                            });
                        }
                    }
                    // Reached after any successful query while a skate is present, including the
                    // no-match and many-match cases.
                    interval(3000L);
                }
            });
        }
    }

    /**
     * Needs both lastDevice and AppState.me; a mileage of 99 or less changes nothing, so it must
     * be passed again later.
     */
    public static void uploadMileageUpdate(Context mContext, double mileage) {
        if (AppState.lastDevice != null && AppState.me != null) {
            ParseUser pUser = ParseUser.getCurrentUser();
            if (mileage > 99) {
                //上传使用记录
                uploadUsageRecord(mContext, mileage);
                // The snapshot of distanceMilage is taken before it is reset to zero at the end.
                AppState.lastdistanceMilage = AppState.distanceMilage;
                // Here the odometer is read as a double, and the save result is not observed.
                AppState.lastDevice.put("odometer", AppState.lastDevice.getDouble("odometer") + mileage);
                AppState.lastDevice.saveInBackground();
                pUser.put("mileage", (int) (AppState.me.totalSkatingMileage + mileage));
                //挑战进行中时更新挑战进度
                if (AppState.ischallenge && AppState.challengeTotals != 0) {
                    pUser.put("challengeProgress", pUser.getDouble("challengeProgress") + mileage / AppState.challengeTotals);
                    if (pUser.getDouble("challengeProgress") > 1 && pUser.getInt("pointIsAdd") != 1) {
                        pUser.put("point", AppState.me.point + 100);
                        pUser.put("pointIsAdd", 1);
                        pUser.put("challengeNum", pUser.getInt("challengeNum") + 1);
                    }
                }
                // On failure a toast is shown and AppState.me keeps its old value.
                pUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            AppState.me = new User(pUser);
                            mContext.sendBroadcast(new Intent("com.pridanor.rocketskates.app.broadcast.data_updated"));
                        } else {
                            Utils.showToast("里程更新失败");
                        }
                    }
                });
                // The reset happens as soon as the saves are issued, without waiting for their
                // results.
                AppState.distanceMilage = 0;
            }
        }
    }

    /**
     * Records a bought insurance on the current user (BuyInsuranceActivity calls it when the
     * payment page reports success).
     */
    public static void uploadInsuranceResult() {
        // Does nothing when no user is signed in, and the save result is not observed.
        ParseUser pUser = ParseUser.getCurrentUser();
        if (pUser != null) {
            pUser.put("insurance", true);
            pUser.saveInBackground();
        }
    }

    public static void uploadUsageRecord(Context mContext, double mileage) {
        // A record is written only when mileage is over 99, as the caller checks.
        if (AppState.lastDevice != null && mileage > 99) {
            ParseObject usageRecord = new ParseObject("UsageRecord");
            // Unlike upLoad, distance is stored here as the untruncated double.
            usageRecord.put("distance", mileage);
            usageRecord.put("duration", BLEConnectHolder.getMin() * 60 + BLEConnectHolder.getTime() % 60);
            usageRecord.put("source", "sync");
            usageRecord.put("user", ParseUser.getCurrentUser());
            usageRecord.put("device", AppState.lastDevice);
            // The empty callback means a failed save goes unnoticed.
            usageRecord.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                }
            });
        }
    }
}
