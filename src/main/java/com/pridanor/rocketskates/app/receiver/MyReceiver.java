/*
 * Handles push-service broadcasts: onReceive logs every extra through printBundle, then branches
 * on the intent action string. Only two actions lead to work beyond logging. A custom message is
 * parsed by processCustomMessage, whose non-null ps values collect in the per-instance param list.
 * An opened notification starts MainActivity carrying the same extras. Any exception raised while
 * handling a broadcast is caught in onReceive and dropped.
 */
package com.pridanor.rocketskates.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pridanor.rocketskates.app.ui.main.MainActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "MyReceiver";
    private List<String> param = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            // Extras are logged before dispatch; when there are no extras, bundle is null and
            // printBundle throws, so the outer catch ends the call before any branch runs.
            Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                // The raw message string was logged above; processCustomMessage parses that same
                // string as JSON.
                processCustomMessage(context, bundle);

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
                int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
                Intent i = new Intent(context, MainActivity.class);
                i.putExtras(bundle);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
                // non-activity context; CLEAR_TOP reuses a running MainActivity in the task by
                // finishing the activities above it.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // Read from the intent itself rather than from bundle; false is used when the
                // extra is absent.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Log.w(TAG, "[MyReceiver]" + intent.getAction() +
                        " connected state change to " + connected);
            } else {
                Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {

        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        // Builds one newline-prefixed key/value line per extra, reading each key with the getter
        // matching its stored type, since getString returns null for int or boolean values.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                // An absent or empty EXTRA adds no line at all; continue moves on to the next key.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Log.i(TAG, "This message has no Extra data");
                    continue;
                }

                try {
                    // Each top-level JSON field becomes its own line; for EXTRA {"a":1,"b":"x"}
                    // the output gains value: [a - 1] and value: [b - x].
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // Malformed JSON is logged and EXTRA contributes no lines; the remaining keys
                    // are still printed.
                    Log.e(TAG, "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    private void processCustomMessage(Context context, Bundle bundle) {
        try {
            Gson gson = new Gson();
            // Gson maps JSON strings to String, numbers to Double and nested objects to maps
            // inside this map.
            Map<String, Object> map = gson.fromJson(bundle.getString("cn.jpush.android.MESSAGE"),
                    new TypeToken<Map<String, Object>>() {
                    }.getType());

            if (map.containsKey("groupId")) {
                // These String casts throw ClassCastException when groupId or ps is not a JSON
                // string, e.g. {"groupId":5}; the catch below prints it and nothing is added.
                String groupId = (String) map.get("groupId");
                String ps = (String) map.get("ps");
                // ps is stored only when both values are non-null, so a message with groupId but
                // no ps is ignored.
                if (ps != null && groupId != null) {
                    param.add(ps);
                }
            } else if (map.containsKey("UID")) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
