/*
 * Tests two MainActivity screens reached from the drawer, for a signed-up Parse user. The first
 * checks the About fragment's title and text. The second shadows Geocoder with a fixed answer and
 * starts with location permissions denied, so that opening the profile makes MainActivity ask for
 * them. It grants them through onRequestPermissionsResult and feeds a GPS fix through the shadow
 * LocationManager. It then waits for the locality on the profile and for the ParseGeoPoint saved
 * on the server.
 */
package com.pridanor.rocketskates.app.ui.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.pridanor.rocketskates.app.AppTestBase;
import com.pridanor.rocketskates.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18 about from the drawer; J20 a location fix saved as the user's geo, its locality on the profile. */
public class AboutLocationTest extends AppTestBase {

    /**
     * The phone's geocoder. Robolectric's ShadowGeocoder keeps its answer per Geocoder instance, and the app makes
     * its own instance on a worker thread, so the phone's answer is kept here for every instance.
     */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * This is static, so every Geocoder instance on any thread returns the same list; a test
         * sets it before it builds the screen.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored, so the answer depends only on what the
            // test stored.
            return addresses;
        }
    }

    @Test
    public void aboutShowsFromTheDrawer() throws Exception {
        signUpUser(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.menu_item_5, 0);
        // Runs the work queued on the main looper, such as the fragment change, before the title
        // and the 'about' fragment are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("About", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        String shown = texts(main.getSupportFragmentManager().findFragmentByTag("about").getView());
        assertTrue(shown, shown.contains(main.getString(R.string.app_name)) && shown.contains("Version 1.0"));
    }

    @Test
    @Config(shadows = PhoneGeocoder.class)
    public void grantedLocationFixIsSavedAndItsLocalityShown() throws Exception {
        ParseUser user = signUpUser(0);
        Address address = new Address(Locale.US);
        address.setLocality("Springfield");
        PhoneGeocoder.addresses = Collections.singletonList(address);
        // Both permissions start denied, so opening the profile makes MainActivity request them
        // instead of reading the location straight away.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        drawer.getHeaderView(0).findViewById(R.id.drawer_profile_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The user grants the request MainActivity made.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The shadow application is granted first, so any permission check made inside the
        // callback sees the grant.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The results array must be as long as requestedPermissions, with PERMISSION_GRANTED in
        // every slot.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.78);
        fix.setLongitude(-89.65);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners the app registered with the shadow
        // LocationManager; the shown locality and the saved geo below are expected to follow from
        // it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        TextView shownAddress = main.findViewById(R.id.tv_prof_address);
        // Springfield comes from PhoneGeocoder's stored address, not from these coordinates,
        // because the shadow ignores them.
        waitFor(() -> shownAddress.getText().toString().equals("Springfield"));
        // The user is fetched again from the server, so the check is against the saved geo and not
        // the local object.
        waitFor(() -> ParseUser.getQuery().get(user.getObjectId()).getParseGeoPoint("geo") != null);
        ParseGeoPoint geo = ParseUser.getQuery().get(user.getObjectId()).getParseGeoPoint("geo");
        // The 1e-6 tolerance absorbs rounding of the stored degrees.
        assertEquals(39.78, geo.getLatitude(), 1e-6);
        assertEquals(-89.65, geo.getLongitude(), 1e-6);
    }
}
