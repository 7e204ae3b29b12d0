/*
 * Hosts the app's main screen once a Parse user is logged in; with no user it sends the user to
 * the login screen and closes. After login it fills in default profile fields, builds the toolbar
 * and navigation drawer, and shows the dashboard fragment. Permission request 101 is sent at
 * creation, and only its granted callback starts location tracking. Each fix is saved on the user,
 * reverse-geocoded on a pool thread and announced by broadcast. Fragments are created lazily and
 * swapped by hiding and showing them, with state shared through the static AppState fields and the
 * skate held by AppService.
 */
package com.pridanor.rocketskates.app.ui.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.async.ThreadManager;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.LocalUser;
import com.pridanor.rocketskates.app.data.model.MyMapsClusterItem;
import com.pridanor.rocketskates.app.data.model.User;
import com.pridanor.rocketskates.app.permission.MPermission;
import com.pridanor.rocketskates.app.permission.annotation.OnMPermissionDenied;
import com.pridanor.rocketskates.app.permission.annotation.OnMPermissionGranted;
import com.pridanor.rocketskates.app.permission.annotation.OnMPermissionNeverAskAgain;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.BasePortraitActivity;
import com.pridanor.rocketskates.app.ui.component.CustomTypefaceSpan;
import com.pridanor.rocketskates.app.ui.login.LoginActivity;
import com.pridanor.rocketskates.app.ui.main.about.AboutActonFragment;
import com.pridanor.rocketskates.app.ui.main.account.ProfileFragment;
import com.pridanor.rocketskates.app.ui.main.buy.BuyFragment;
import com.pridanor.rocketskates.app.ui.main.dashboard.DashboardFragment;
import com.pridanor.rocketskates.app.ui.main.dashboard.DashboardFragment1;
import com.pridanor.rocketskates.app.ui.main.dashboard.MainFragment;
import com.pridanor.rocketskates.app.ui.main.dashboard.StatusFragment;
import com.pridanor.rocketskates.app.ui.main.ranking.RankingFragment;
import com.pridanor.rocketskates.app.utils.PopWinForLocalUser;
import com.pridanor.rocketskates.app.utils.TakePhotoPopWin;
import com.pridanor.rocketskates.app.utils.UploadUtil;
import com.pridanor.rocketskates.app.utils.Utils;
import com.bumptech.glide.Glide;
import com.danh32.fontify.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterManager;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.quentinklein.slt.LocationTracker;
import fr.quentinklein.slt.ProviderError;
import fr.quentinklein.slt.TrackerSettings;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Acts as the drawer's item-selection listener and as the host that the dashboard, status and
 * about fragments call back into.
 */
public class MainActivity extends BasePortraitActivity implements NavigationView.OnNavigationItemSelectedListener, DashboardFragment.OnFragmentInteractionListener, StatusFragment.OnFragmentInteractionListener, AboutActonFragment.OnFragmentInteractionListener {

    private FragmentManager manager;
    private DashboardFragment1 dashboard;
    private RankingFragment ranking;
    private ProfileFragment profile;

    private DrawerLayout mDrawerlayout;
    private NavigationView mNavigationview;
    private Toolbar toolbar;
    private TextView toolbar_title;
    private ParseUser parseUser;
    /**
     * Index of the fragment on screen: 0 profile, 1 dashboard, 3 ranking, 5 about. It is static,
     * so its value lasts beyond this instance for as long as the process does.
     */
    private static int mCurrentFragment;
    /**
     * Id of the drawer item last handled, compared in onNavigationItemSelected to ignore a tap on
     * the item already showing.
     */
    private @IdRes
    int mCurrentMenuItem;
    /**
     * Time in ms of the last back press that showed the exit toast; starting at 0 makes the first
     * press always show the toast.
     */
    private long exitTime = 0;
    private CircleImageView imageView;
    private LatLng sydney = null;
    private SupportMapFragment nearby;
    private LocalUser localUser;


    /**
     * Reached through MPermission when request 101 is granted; startLocation is called only here,
     * so tracker stays null when permission is refused.
     */
    @OnMPermissionGranted(101)
    public void onSucess(String[] strings) {
        startLocation();
    }
    /**
     * Refusal leaves location tracking off, and the rest of the screen keeps working.
     */
    @OnMPermissionDenied(101)
    public void onFailer(String[] strings) {

    }
    @OnMPermissionNeverAskAgain(101)
    public void OnMPermissionNeverAskAgain(String[] strings) {

    }
    /**
     * Hands the result to MPermission so it can route request code 101 to the annotated callbacks
     * above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MPermission.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The request is made before the user check below, so it is sent even when the activity
        // then goes straight to login.
        MPermission.with(this).permissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION).
                setRequestCode(101).request();


        manager = getSupportFragmentManager();
        parseUser = ParseUser.getCurrentUser();
        // Without a logged-in user it shows a toast, opens login, finishes and returns, so none of
        // the setup below runs with a null user.
        if (parseUser == null) {
            Utils.showToast(getString(R.string.login_info_null));
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        } else {
            // Sharing settings are written only when absent, so a choice the user already saved is
            // kept; missing ones default to true and 1.
            if (parseUser.get("shareLocation") == null) {
                parseUser.put("shareLocation", true);
            }
            if (parseUser.get("shareEmail") == null) {
                parseUser.put("shareEmail", 1);
            }
            AppState.me = new User(parseUser);
            // Stores the device model and OS release joined by "|", which the saveInBackground at
            // the end of onCreate persists.
            parseUser.put("phone", Build.MODEL + "|" + Build.VERSION.RELEASE);
        }
        AppState.me = new User(parseUser);
        parseUser.put("phone", Build.MODEL + "|" + Build.VERSION.RELEASE);
        try {
            // A user with no gender is given "O" in the in-memory User.
            if (AppState.me.gender == null) {
                AppState.me.gender = "O";
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Closes the login screen still held in its static instance, so pressing back cannot
        // return to it.
        if (LoginActivity.instance != null) {
            LoginActivity.instance.finish();
        }

        toolbar = findViewById(R.id.main_toolbar);
        toolbar_title = findViewById(R.id.toolbar_title);
        toolbar.setTitle("");

        mDrawerlayout = findViewById(R.id.drawer_layout);
        mNavigationview = findViewById(R.id.navigation_view);
        View headerView = mNavigationview.inflateHeaderView(R.layout.drawer_header);
        // Links the toolbar's navigation icon to the drawer; syncState then matches the icon to
        // the drawer's current open or closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerlayout, toolbar, R.string.app_name, R.string.app_name);
        mDrawerlayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();//同步状态 drawerlayout和toggle


        imageView = headerView.findViewById(R.id.user_image);
        String url = "";
        // The header avatar loads the URL of the user's "photo" file, with the placeholder shown
        // while loading.
        if (parseUser.getParseFile("photo") != null) {
            url = parseUser.getParseFile("photo").getUrl();
        }

        Glide.with(this)
                .load(url)
                .dontAnimate()
                .placeholder(R.drawable.alien_200)
                .into(imageView);
        FrameLayout profileLayout = headerView.findViewById(R.id.drawer_profile_layout);
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile has no drawer item. Setting index 0 means the next drawer tap, even
                // on the item last selected, passes the check in onNavigationItemSelected and
                // brings its fragment back.
                mCurrentFragment = 0;
                showFragment(mCurrentFragment);
                mDrawerlayout.closeDrawers();
            }
        });
        try {
            ((TextView) headerView.findViewById(R.id.drawer_user_name_text)).setText(parseUser.getString("username"));
        } catch (Exception e) {
            e.printStackTrace();
        }


        mNavigationview.setNavigationItemSelectedListener(this);

        Resources resource = getBaseContext().getResources();
        // A color state list lets drawer item text change color with item state, such as when
        // checked.
        ColorStateList csl = resource.getColorStateList(R.color.navigation_menu_item);
        mNavigationview.setItemTextColor(csl);
        Menu m = mNavigationview.getMenu();
        // Sub-menu titles, then each top-level title, get the asset font.
        for (int i = 0; i < m.size(); i++){
            MenuItem mi = m.getItem(i);
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0 ) {
                for (int j = 0; j < subMenu.size(); j++){
                    MenuItem subMenuItem = subMenu.getItem(j);
                    SpannableString s = new SpannableString(subMenuItem.getTitle());
                    s.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getAssets(), "Gotham-Bold.otf")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subMenuItem.setTitle(s);
                }
            }
            // Top-level titles get the same asset font as the sub-menu titles above.
            applyFontToMenuItem(mi);
        }

        // The dashboard is the first fragment shown, and menu item 1 is recorded as the current
        // drawer item to match it.
        showFragment(1);

        mCurrentMenuItem = R.id.menu_item_1;

        // Loads the saved unit preference into shared state for other screens to read.
        AppState.useMile = Utils.getUserMileBoolean();
        options = new GoogleMapOptions();


        // Map options: normal map, no compass, and no rotate or tilt gestures.
        options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                .compassEnabled(false)
                .rotateGesturesEnabled(false)
                .tiltGesturesEnabled(false);
        // Persists the defaults and phone field in the background without blocking creation.
        parseUser.saveInBackground();



    }
    /**
     * Null until permission 101 is granted; onDestroy stops it only when it was created.
     */
    private LocationTracker tracker;
    private void startLocation() {

        // Uses GPS, network and passive providers, with updates spaced 10 * 60 * 1000 = 600000 ms
        // (10 minutes) and 500 metres apart.
        TrackerSettings settings =
                new TrackerSettings()
                        .setUseGPS(true)
                        .setUseNetwork(true)
                        .setUsePassive(true)
                        .setTimeBetweenUpdates(10 * 60 * 1000)
                        .setMetersBetweenUpdates(500);

        tracker = new LocationTracker(this, settings) {
            @Override
            public void onLocationFound(Location location) {
                // Each fix becomes the shared last location and is saved as the current user's
                // "geo" point; the save callback ignores the result.
                AppState.lastGpsLocation = location;
                ParseGeoPoint point = new ParseGeoPoint(AppState.lastGpsLocation.getLatitude(), AppState.lastGpsLocation.getLongitude());
                ParseUser parseUser = ParseUser.getCurrentUser();
                parseUser.put("geo", point);
                parseUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {

                    }
                });

                // Reverse geocoding runs off the main thread
                ThreadManager.getInstance().createShortPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Geocoder lookups do blocking I/O, and this runnable runs on a pool
                        // thread.
                        try {
                            Geocoder geocoder = new Geocoder(MainActivity.this);
                            // Asks for at most one address. lastAddress keeps its old value when
                            // the list is empty or an IOException is thrown.
                            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                            if (addresses != null && addresses.size() > 0) {
                                AppState.lastAddress = addresses.get(0);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The broadcast is sent whether or not geocoding succeeded, so receivers
                        // see the new lastGpsLocation but possibly an old lastAddress.
                        sendBroadcast(new Intent("com.pridanor.rocketskates.app.broadcast.location_updated1"));
                    }
                });
            }

            @Override
            public void onProviderError(@NonNull ProviderError providerError) {
                super.onProviderError(providerError);
                // Any provider failure is reported to the user with a short toast.
                Toast.makeText(MainActivity.this, Utils.getResString(R.string.prof_address), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout() {
                Log.e("onLocationFound", "updateToNewLocation: 链接超时");
            }
        };

        // Either fine or coarse location is enough to start listening. With neither granted, the
        // tracker is built but never started.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
           tracker.startListening();
        }


    }


    /**
     * Loads the asset font on each call and spans it over the whole title, so the item shows that
     * font.
     */
    private void applyFontToMenuItem(MenuItem mi) {
        Typeface font = Typeface.createFromAsset( getAssets(), "Gotham-Bold.otf" );
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("" , font), 0 , mNewTitle.length(),  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    /**
     * 选择按钮的响应事件
     *
     * @param menuItem
     * @return
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Returns false and only closes the drawer when the tapped item is already current and the
        // profile is not showing. Otherwise it maps the item id to a fragment index and shows that
        // fragment.
        boolean result = true;
        int itemId = menuItem.getItemId();
        if (itemId == mCurrentMenuItem && mCurrentFragment != 0) { //不刷新
            mDrawerlayout.closeDrawers();
            result = false;
        } else {
            // An id outside these three cases leaves mCurrentFragment as it was, so the previous
            // fragment is shown again while mCurrentMenuItem still takes the new id.
            switch (itemId) {
                case R.id.menu_item_1:
                    mCurrentFragment = 1;
                    break;
                case R.id.menu_item_3:
                    mCurrentFragment = 3;
                    break;
                case R.id.menu_item_5:
                    mCurrentFragment = 5;
                    break;
            }
            showFragment(mCurrentFragment);
            mCurrentMenuItem = itemId;//重新赋值
            menuItem.setChecked(true); //被点击的条目被选中
            mDrawerlayout.closeDrawers();
        }
        return result;
    }


    private AboutActonFragment about;
    private MainFragment mainFragment;
    private BuyFragment buy;

    /**
     * Works in one transaction: it hides every fragment created so far, then adds the target on
     * first use (tagged) or shows it later, and sets the toolbar title. An index with no case
     * hides everything and shows nothing.
     */
    private void showFragment(int CurrentFragment) {
        FragmentTransaction ft = manager.beginTransaction();
        hideFragments(ft);
        switch (CurrentFragment) {

            case 0:
                if (profile == null) {
                    profile = new ProfileFragment();

                    // The logout listener is attached only when the profile is first created,
                    // because later visits reuse the same instance.
                    profile.setOnLogoutClickListener(new ProfileFragment.onLogoutClickListener() {
                        @Override
                        public void logout() {


                            // Shows a progress dialog and resets the push alias before the Parse
                            // session is logged out.
                            showProgress(getString(R.string.log_off_loding));
                            JPushInterface.setAlias(MainActivity.this,"", new TagAliasCallback() {
                                @Override
                                public void gotResult(int i, String s, Set<String> set) {

                                }
                            });
                            ParseUser.getCurrentUser();
                            // The callback ignores the exception, so the flow below runs whether
                            // or not logout failed.
                            ParseUser.logOutInBackground(new LogOutCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // Disconnects the skate, if it is connected, once logout
                                    // completes and before returning to login, and forgets it, so
                                    // that the dashboard's scan does not connect it again.
                                    AppState.lastDeviceAddr = null;
                                    if (AppService.get().skate != null && AppService.get().skate.isConnected()) {
                                        AppService.get().skate.disconnect();
                                    }

                                    // The dialog is dismissed before login is opened and this
                                    // activity finishes.
                                    cancelProgress();
                                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                    finish();

                                }
                            });
                        }
                    });
                    ft.add(R.id.container, profile, "profile");
                } else {
                    ft.show(profile);
                }
                toolbar_title.setText(getString(R.string.setting_account));
                break;


            case 1:
                if (dashboard == null) {
                    // The dashboard comes from DashboardFragment1's static factory instead of a
                    // constructor and is added only once.
                    dashboard = DashboardFragment1.getInstence();
                    ft.add(R.id.container, dashboard, "dashboard");
                }
                else {

                    ft.show(dashboard);
                }
                toolbar_title.setText(getString(R.string.acton_title));

                break;
            case 3:
                if (ranking == null) {
                    ranking = new RankingFragment();
                    ft.add(R.id.container, ranking, "ranking");

                } else {
                    ft.show(ranking);
                }
                toolbar_title.setText(getString(R.string.friendsfragment__ranking));

                break;
            case 5:
                if (about == null) {
                    about = new AboutActonFragment();
                    ft.add(R.id.container, about, "about");

                } else {
                    ft.show(about);
                }
                toolbar_title.setText(getString(R.string.title_about));
                break;
        }
        // commit schedules the transaction, so the hide and show take effect after this method
        // returns.
        ft.commit();
    }


    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Hides only fragments that were created; a null field means that fragment was never added.
     */
    private void hideFragments(FragmentTransaction ft) {
        if (dashboard != null) {
            ft.hide(dashboard);
        }
        if (ranking != null) {
            ft.hide(ranking);
        }
        if (about != null) {
            ft.hide(about);
        }
        if (profile != null) {
            ft.hide(profile);
        }

    }

    /**
     * Reloads the avatar from the user's current photo file each time the activity resumes, with a
     * different placeholder than onCreate uses.
     */
    @Override
    protected void onResume() {

        super.onResume();
        String url = "";
        if (parseUser.getParseFile("photo") != null) {
            url = parseUser.getParseFile("photo").getUrl();
        }

        Glide.with(this)
                .load(url)
                .dontAnimate()
                .placeholder(R.drawable.alien_drawer)
                .into(imageView);

    }


    @Override
    public void onBackPressed() {
        // A second press within 2000 ms finishes the activity. For example, presses at 10000 and
        // 11500 ms differ by 1500 and exit, while a press at 12500 ms (2500 later) shows the toast
        // again and resets exitTime.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), getString(R.string.again_to_exit), Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    /**
     * Only position 0 is mapped, to menu item 1. Any other position leaves mCurrentMenuItem
     * unchanged, and the drawer's checked item is not touched.
     */
    public void setMenuItem(int position) {

        int current = 0;
        switch (position) {
            case 0:
                current = R.id.menu_item_1;
                break;

        }
        if (current != 0) {
            mCurrentMenuItem = current;
        }
    }

    /**
     * A null title falls back to "ACTON".
     */
    public void setToolBar(String title) {
        if (title != null) {
            toolbar_title.setText(title);
        } else {
            toolbar_title.setText("ACTON");
        }

    }

    /**
     * Stops tracking, clears the shared rankings list, disconnects the skate if connected, cancels
     * uploads and dismisses any dialog before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (tracker != null) {
            tracker.stopListening();
        }
        AppState.rankings.clear();
        if (isSkateConnected()) {
            AppService.get().skate.disconnect();
        }
        UploadUtil.cancel();
        cancelProgress();
        super.onDestroy();

    }

    private ProgressDialog progressDialog;

    /**
     * Each call makes a new dialog and overwrites the field, so cancelProgress dismisses only the
     * most recent one.
     */
    public void showProgress(String show) {
        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMessage(show);
        progressDialog.show();
    }

    /**
     * Nulls the field after cancelling, so extra calls do nothing.
     */
    public void cancelProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }
    private Handler handler = new Handler();
    private TakePhotoPopWin takePhotoPopWin;
    private PopWinForLocalUser popWinForLocalUser;
    /**
     * Shows a popup at the bottom centre of the drawer layout. Another user's cluster item gets
     * TakePhotoPopWin, built from that item's ParseUser and ranking; the local user gets
     * PopWinForLocalUser.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            if (isLocalUser == false) {

                User user = new User(mapsClusterItem.getParseUser());
                takePhotoPopWin = new TakePhotoPopWin(MainActivity.this, user, mapsClusterItem.getParseUser(), mapsClusterItem.getRanking());
                takePhotoPopWin.showAtLocation((View) findViewById(R.id.drawer_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

            } else {

                try {
                    popWinForLocalUser = new PopWinForLocalUser(MainActivity.this, localUser);
                } catch (Exception e) {
                    e.printStackTrace();

                }
                popWinForLocalUser.showAtLocation((View) findViewById(R.id.drawer_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }
    };
    private MyMapsClusterItem mapsClusterItem;
    /**
     * Static flag that makes the runnable choose the local-user popup over the other-user popup.
     */
    private static boolean isLocalUser = false;

    private ClusterManager mClusterManager;

    /**
     * Set up in onCreate with the map settings shown there.
     */
    private GoogleMapOptions options;
    private GoogleMap mMap;



}
