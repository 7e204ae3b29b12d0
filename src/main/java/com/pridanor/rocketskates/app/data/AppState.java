/*
 * Holds the app's process-wide state as public static fields that other classes read and write
 * directly, with no instance needed. save copies a chosen subset into a Bundle under fixed string
 * keys and restore reads the same keys back, so the two methods must change together. Fields they
 * skip, such as the distance and challenge totals, the ParseUser ranking lists, friendFeeds and
 * the device ParseObjects, keep whatever the running process holds. reset clears only the friend
 * and feed lists and sets firstPing back to true.
 */
package com.pridanor.rocketskates.app.data;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;

import com.pridanor.rocketskates.app.data.model.Friend;
import com.pridanor.rocketskates.app.data.model.FriendFeed;
import com.pridanor.rocketskates.app.data.model.User;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;

public class AppState {
    // Application state
    public static  User me=null; //currently logged-in user
    public static String loginToken = null;
    /**
     * Saved and restored with the others; restore gives 0 if the key is absent.
     */
    public static int mFragmentToShow = 0;

    public static String lastDeviceAddr = null;
    public static String lastDeviceName = null;


    public static boolean loadingdone =  false; //flag for loading state

    public static boolean rsloadingdone =  false; //flag for loading state

    public static boolean blinkloadingdone =  false; //flag for loading state

    /**
     * restore replaces this list object with the one read from the Bundle, so code still holding
     * the old reference keeps the old contents.
     */
    public static ArrayList<String> connectedSkates =  new ArrayList<String>();
    /**
     * These distance and challenge fields are not written by save, so after restore they keep
     * their current values, or their initial zeros in a fresh process.
     */
    public static double lastdistanceMilage = 0.0;
    public static double distanceMilage = 0.0;
    public static boolean ischallenge = false;
    public static float challengeTotals = 0.0f;
    public static double totalDistance = 0.0;

    // Weather data
    public static int weatherId = -1;
    public static String weatherName = "";
    public static String weatherDesc = "";
    public static double weatherTemperature =0.0;

    // Location/Address
    public static Location lastGpsLocation = null;
    public static long lastGpsTime = 0;
    public static Address lastAddress = null;

    /**
     * Set back to true by reset and carried through save and restore, so it survives a Bundle
     * round trip but not a reset.
     */
    public static boolean firstPing = true;

    // Friend feature
    public static ArrayList<Friend> nearbyUsers = new ArrayList<Friend>();
    public static ArrayList<Friend> friendRequests = new ArrayList<Friend>();
    public static ArrayList<Friend> newFriends = new ArrayList<Friend>();
    //feed
    public static ArrayList<FriendFeed> friendFeeds = new ArrayList<FriendFeed>();
    /**
     * Cleared by reset and saved as a Parcelable list, like nearbyUsers, friendRequests and
     * newFriends.
     */
    public static ArrayList<Friend> friends = new ArrayList<Friend>();
    public static ArrayList<Friend> rankings = new ArrayList<Friend>();
    /**
     * These three ParseUser lists are never put into the Bundle, so restore leaves them as they
     * are.
     */
    public static ArrayList<ParseUser> allrankings = new ArrayList<ParseUser>();
    public static ArrayList<ParseUser> rocketskatesrankings = new ArrayList<ParseUser>();
    public static ArrayList<ParseUser> blinkrankings = new ArrayList<ParseUser>();

    /**
     * Only topUserRank is saved; topUser and urObject are not.
     */
    public static int topUserRank;
    public static ParseObject urObject;
    public static ParseUser topUser;

    // Settings
    public static boolean notificationEnabled = true;
    public static boolean useMile = true;

    /**
     * Neither device object is saved or restored.
     */
    public static ParseObject lastDevice;
    public static ParseObject newDevice;



    /**
     * Leaves rankings, the ParseUser ranking lists, login, device, weather and settings fields as
     * they are.
     */
    public static void reset() {
        firstPing = true;

        friendFeeds.clear();
        friendRequests.clear();
        newFriends.clear();
        friends.clear();
        nearbyUsers.clear();
    }

    /**
     * Each value put here (me, the Location, the Address and every Friend) must be Parcelable for
     * the Bundle to hold it; the lists are passed as they are, not copied first.
     */
    public static void save(Bundle outState) {
        // Location
        outState.putParcelable("lastGpsLocation", lastGpsLocation);
        outState.putLong("lastGpsTime", lastGpsTime);
        outState.putParcelable("lastAddress", lastAddress);

        outState.putParcelable("me", me);

        outState.putString("loginToken", loginToken);

        outState.putString("lastDeviceAddr", lastDeviceAddr);
        outState.putString("lastDeviceName", lastDeviceName);
        outState.putBoolean("loadingdone", loadingdone);
        outState.putBoolean("rsloadingdone", rsloadingdone);
        outState.putBoolean("blinkloadingdone", blinkloadingdone);
        outState.putStringArrayList("connectedSkates", connectedSkates);
        outState.putInt("mFragmentToShow",mFragmentToShow);

        // Weather data
        outState.putInt("weatherId",weatherId);
        outState.putString("weatherName",weatherName);
        outState.putString("weatherDesc",weatherDesc);
        outState.putDouble("weatherTemperature",weatherTemperature);


        outState.putBoolean("firstPing", firstPing);

        outState.putParcelableArrayList("nearbyUsers", AppState.nearbyUsers);
        outState.putParcelableArrayList("friendRequests", AppState.friendRequests);
        outState.putParcelableArrayList("newFriends", AppState.newFriends);
        outState.putParcelableArrayList("friends", AppState.friends);
        outState.putParcelableArrayList("rankings", AppState.rankings);
        outState.putInt("topUserRank", AppState.topUserRank);

        outState.putBoolean("notificationEnabled", AppState.notificationEnabled);
        outState.putBoolean("useMile", AppState.useMile);
    }

    /**
     * Reads back every key that save writes. Bundle getters return null, 0 or false for absent
     * keys, so a Bundle not filled by save leaves the strings and lists null and weatherId 0
     * rather than their initial values.
     */
    public static void restore(Bundle savedInstanceState) {
        // Location
        lastGpsLocation = savedInstanceState.getParcelable("lastGpsLocation");
        lastGpsTime = savedInstanceState.getLong("lastGpsTime");
        lastAddress = savedInstanceState.getParcelable("lastAddress");

        me = savedInstanceState.getParcelable("me");

        loginToken = savedInstanceState.getString("loginToken");

        lastDeviceAddr = savedInstanceState.getString("lastDeviceAddr");
        lastDeviceName = savedInstanceState.getString("lastDeviceName");
        loadingdone = savedInstanceState.getBoolean("loadingdone");
        rsloadingdone = savedInstanceState.getBoolean("rsloadingdone");
        blinkloadingdone = savedInstanceState.getBoolean("blinkloadingdone");
        connectedSkates = savedInstanceState.getStringArrayList("connectedSkates");
        mFragmentToShow = savedInstanceState.getInt("mFragmentToShow");

        // Weather data
        weatherId = savedInstanceState.getInt("weatherId");
        weatherName = savedInstanceState.getString("weatherName");
        weatherDesc = savedInstanceState.getString("weatherDesc");
        weatherTemperature = savedInstanceState.getDouble("weatherTemperature");

        firstPing = savedInstanceState.getBoolean("firstPing");

        // Each list field is replaced with the list read from the Bundle, not refilled in place.
        AppState.nearbyUsers = savedInstanceState.getParcelableArrayList("nearbyUsers");
        AppState.friendRequests = savedInstanceState.getParcelableArrayList("friendRequests");
        AppState.newFriends = savedInstanceState.getParcelableArrayList("newFriends");
        AppState.friends = savedInstanceState.getParcelableArrayList("friends");
        AppState.rankings = savedInstanceState.getParcelableArrayList("rankings");
        AppState.topUserRank = savedInstanceState.getInt("topUserRank");

        AppState.notificationEnabled = savedInstanceState.getBoolean("notificationEnabled");
        AppState.useMile = savedInstanceState.getBoolean("useMile");
    }
}
