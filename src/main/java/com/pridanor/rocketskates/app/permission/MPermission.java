package com.pridanor.rocketskates.app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.pridanor.rocketskates.app.permission.annotation.OnMPermissionDenied;
import com.pridanor.rocketskates.app.permission.annotation.OnMPermissionGranted;
import com.pridanor.rocketskates.app.permission.annotation.OnMPermissionNeverAskAgain;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests. The outcome calls the activity's method annotated with
 * OnMPermissionGranted, OnMPermissionDenied or OnMPermissionNeverAskAgain for the request code,
 * passing the permissions (the denied ones on refusal).
 */
public class MPermission {
    private final Activity activity;
    private String[] permissions;
    private int requestCode;

    private MPermission(Activity activity) {
        this.activity = activity;
    }

    public static MPermission with(Activity activity) {
        return new MPermission(activity);
    }

    public MPermission permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public MPermission setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /**
     * Asks only for the permissions not granted yet. When all are granted already, the granted
     * method runs at once.
     */
    public void request() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            invoke(activity, OnMPermissionGranted.class, requestCode, permissions);
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }

    /**
     * A permission without a granted result counts as denied (an empty result means the request
     * was cancelled). A denied one whose rationale may no longer be shown was denied for good.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        boolean neverAskAgain = false;
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    neverAskAgain = true;
                }
            }
        }
        if (denied.isEmpty()) {
            invoke(activity, OnMPermissionGranted.class, requestCode, permissions);
        } else {
            invoke(activity, neverAskAgain ? OnMPermissionNeverAskAgain.class : OnMPermissionDenied.class,
                    requestCode, denied.toArray(new String[0]));
        }
    }

    private static void invoke(Activity activity, Class<? extends Annotation> type, int requestCode, String[] permissions) {
        for (Method method : activity.getClass().getDeclaredMethods()) {
            Annotation annotation = method.getAnnotation(type);
            try {
                if (annotation != null && (int) type.getMethod("value").invoke(annotation) == requestCode) {
                    method.setAccessible(true);
                    method.invoke(activity, (Object) permissions);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
