/*
 * Holds app-wide constants in nested groups: server and weather URLs, storage paths, intent extra
 * keys, preference keys, a request code and broadcast action strings. It only declares values. The
 * sender and the receiver of any extra, preference or broadcast must both use the same constant.
 */
package com.pridanor.rocketskates.app;

import android.os.Environment;

public class ActonRApp {
    public static final String SERVER_URL = "https://api.vendor.example/v1";
    /**
     * Format string with two %f slots for latitude and longitude, so String.format(WEATHER_URL,
     * 1.5, 2.25) gives lat=1.500000&lon=2.250000 in a locale that uses a dot as decimal separator.
     */
    public static final String WEATHER_URL = "http://api.openweathermap.org/data/2.5/weather?lat=%f&lon=%f";

    /**
     * Built once, when the class loads, from the external storage root. The trailing slash lets
     * the paths below append directly, so a root of /sdcard gives /sdcard/Acton/R/img/user/ for
     * profile images.
     */
    public static final String APP_PATH = Environment.getExternalStorageDirectory() + "/Acton/R/";
    public static final String APP_IMAGE_PATH = APP_PATH + "img/";
    public static final String APP_PROFILE_IMAGE_PATH = APP_IMAGE_PATH + "user/";

    public interface Extras {
        public static final String USER = "user";
        public static final String TARGET = "target";
        public static final String DATA = "data";
        public static final String MODE_ID="mode_id";
    }

    /**
     * Saved data is found only by the exact string it was stored under, so changing a value here
     * leaves data saved under the old string unread.
     */
    public interface Preference {
        public static final String USER_PREF = "com.pridanor.rocketskates.app.pref.user_pref";
        public static final String USE_MILE = "USE_MILE";
        public static final String LAST_MAC_ADDRESS = "LAST_MAC_ADDRESS";
        public static final String LAST_DEV_NAME = "LAST_DEV_NAME";
        public static final String CONNECTED_SKATES = "CONNECTED_SKATES";
        public static final String SAVED_TOKEN = "SAVED_TOKEN";
        public static final String NOTIFICATION_ENABLED = "NOTIFICATION_ENABLED";
        public final static String CLEAR_DB="CLEAR_DB";
    }

    /**
     * Each request code must differ from the other codes the same caller uses, so that returned
     * results can be told apart.
     */
    public interface RequestCode {
        public static final int REQUEST_BLUETOOTH = 1;
    }

    /**
     * Receivers match actions by exact string; BLE_DATA_RECEIVED carries a value ending in
     * ble_data_available, and the two FRIEND_ values use a different prefix from the rest.
     */
    public interface BroadcastCode {
        public static final String BLE_DEVICE_FOUND = "com.pridanor.rocketskates.app.broadcast.ble_device_found";
        public static final String BLE_SCAN_START = "com.pridanor.rocketskates.app.broadcast.ble_scan_start";
        public static final String BLE_SCAN_END = "com.pridanor.rocketskates.app.broadcast.ble_scan_end";
        public static final String BLE_DEVIDE_STATUS_CHANGED = "com.pridanor.rocketskates.app.broadcast.ble_device_status_changed";
        public static final String BLE_DEVICE_CONNECTED = "com.pridanor.rocketskates.app.broadcast.ble_device_connected";
        public static final String BLE_DEVICE_DISCONNECTED = "com.pridanor.rocketskates.app.broadcast.ble_device_disconnected";
        public static final String BLE_DATA_RECEIVED = "com.pridanor.rocketskates.app.broadcast.ble_data_available";
        public static final String BLINK_DONE = "com.pridanor.rocketskates.app.broadcast.blink_done";
        public static final String ROCKETSKATES_DONE = "com.pridanor.rocketskates.app.broadcast.rocketskates_done";
        public static final String BT_ENABLED = "com.pridanor.rocketskates.app.broadcast.bt_enabled";
        public static final String BT_DISABLED = "com.pridanor.rocketskates.app.broadcast.bt_disabled";
        public static final String DATA_UPDATED = "com.pridanor.rocketskates.app.broadcast.data_updated";
        public static final String FRIEND_UPDATED = "com.action.r.app.broadcast.friend_updated";
        public static final String FRIEND_FEEDS_UPDATED = "com.action.r.app.broadcast.friend_feeds_updated";
        public static final String ALL_DONE = "com.pridanor.rocketskates.app.broadcast.all_done";
        public static final String APP_SERVICE_INIT = "com.pridanor.rocketskates.app.broadcast.app_service_init";
        public static final String WEATHER_UPDATED = "com.pridanor.rocketskates.app.broadcast.weather_updated";
        public static final String LOCATION_UPDATED = "com.pridanor.rocketskates.app.broadcast.location_updated";
        public static final String LOCATION_UPDATED1 = "com.pridanor.rocketskates.app.broadcast.location_updated1";
        public static final String ADDRESS_UPDATED = "com.pridanor.rocketskates.app.broadcast.address_updated";
    }
}
