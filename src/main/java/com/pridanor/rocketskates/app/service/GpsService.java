/*
 * Wraps the Google Play fused location API and the platform Geocoder behind static methods, so
 * init must run first to set the shared context, client, requests and collections. init starts an
 * asynchronous client connection. getLocation and registerLocationUpdates act at once when the
 * client is connected, park their listener in a queue or list while it is connecting, and keep
 * nothing otherwise; onConnected later drains what was parked. Every fix reaches the caller
 * through LocationListenerWrapper, which first caches the fix in AppState and broadcasts it, then
 * reverse-geocodes it on a background task and broadcasts the address.
 */
package com.pridanor.rocketskates.app.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.pridanor.rocketskates.app.data.AppState;
import ch.hsr.geohash.GeoHash;
import ch.hsr.geohash.WGS84Point;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

/**
 * Location for checking GPS
 */
public class GpsService {
    private static final String TAG = "GpsService";

    // Wrapper for LocationListener
    private static Map<LocationListener, LocationListenerWrapper> locationListenerMap = null;
    // Wrapped LocationListener
    private static class LocationListenerWrapper implements LocationListener {
        private LocationListener listener = null;
        public LocationListenerWrapper(LocationListener listener) {
            this.listener = listener;
        }
        @Override
        public void onLocationChanged(Location location) {
            // Milliseconds since the epoch, recorded together with the fix so other code can judge
            // how old the cached location is.
            AppState.lastGpsTime = new Date().getTime();
            AppState.lastGpsLocation = location; // cache last GPS location
            Intent locationUpdatedIntent =
                    new Intent("com.pridanor.rocketskates.app.broadcast.location_updated");
            // Uses GpsService's static context, so it depends on init having run; the broadcast
            // goes out before the caller's listener is invoked.
            context.sendBroadcast(locationUpdatedIntent);
            listener.onLocationChanged(location);

            // A new geocoding task is started for every fix, so with the 1000 ms fastest interval
            // lookups can start about once a second; the callback runs on the main thread and
            // stores and broadcasts the result even when it is null.
            GeocodingAsyncTask task = new GeocodingAsyncTask(context, new GeocodingAsyncCallback() {
                @Override
                public void run(Address address) {
                    AppState.lastAddress = address;
                    Intent addressUpdatedIntent =
                            new Intent("com.pridanor.rocketskates.app.broadcast.address_updated");
                    context.sendBroadcast(addressUpdatedIntent);
                }
            });
            task.execute(location);
        }
    }

    private static GoogleApiClient googleApiClient = null;
    private static GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnectionSuspended(int i) {
            Log.w(TAG, "Play service disconnected");
        }
        @Override
        public void onConnected(Bundle bundle) {
            Log.w(TAG, "Play service connected");
            Log.d(TAG, "Processing queues: "
                    + locationClientListenerQueue.size() + " listeners, "
                    + locationClientRegisterList.size() + " registers");
            // poll removes each entry, so a queued getLocation request is handled once only and
            // the queue is empty afterwards.
            while(!locationClientListenerQueue.isEmpty()) {
                // Listener Queue
                LocationListener listener = locationClientListenerQueue.poll();
                attemptLastLocation(listener);
            } // Listener Queue
            // Register List
            for(LocationListener listener : locationClientRegisterList) {
                // Stop if no location permission is granted
                if((ActivityCompat.checkSelfPermission(GpsService.context,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                        (ActivityCompat.checkSelfPermission(GpsService.context,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    // Ends the whole loop, not just this entry, when neither location permission
                    // is granted; the remaining entries stay in the list.
                    break;
                }
                // The list is not cleared here, so every entry still present is requested again on
                // each later onConnected call until unregisterLocationUpdates removes it.
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                        locationUpdateRequest, listener);
            } // Register List
        }
    };

    /**
     * Only logs; nothing retries the connection, so parked requests wait until some later connect
     * succeeds.
     */
    private static GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Log.w(TAG, "Play service connection failed" + connectionResult.toString());
        }
    };

    private static LocationManager locationManager = null;
    /**
     * Continuous updates: about every 3000 ms, never faster than 1000 ms, high accuracy.
     */
    private static LocationRequest locationUpdateRequest = null;
    /**
     * Single fix (numUpdates 1) that the fused API drops after GPS_ATTEMPT_DURATION if no fix
     * arrives.
     */
    private static LocationRequest locationUpdateOnceRequest = null;
    private static Criteria locationCriteria = null;
    /**
     * getLocation requests made while the client is still connecting; emptied in onConnected.
     */
    private static Queue<LocationListener> locationClientListenerQueue = null;
    /**
     * registerLocationUpdates requests made while connecting; entries leave only through
     * unregisterLocationUpdates.
     */
    private static List<LocationListener> locationClientRegisterList = null;

    private static final long GPS_UPDATE_INTERVAL = 3000;
    private static final long GPS_UPDATE_FASTEST_INTERVAL = 1000;
    /**
     * 1000 * 60 * 3 = 180000 ms.
     */
    private static final long GPS_ATTEMPT_DURATION = 1000 * 60 * 3; // Attempt for 3 minutes
    private static Context context;
    private static Geocoder geocoder;

    /**
     * Calling again keeps the existing client but replaces the queue, list and map, so requests
     * parked before the second call are no longer reachable.
     */
    public static void init(Context context) {
        GpsService.context = context;
        /*
         * Location Manager
         */
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationCriteria = new Criteria();
        // Coarse, no altitude or bearing, cost allowed: these criteria decide which provider
        // isGpsEnabled sees as best.
        locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
        locationCriteria.setAltitudeRequired(false);
        locationCriteria.setBearingRequired(false);
        locationCriteria.setCostAllowed(true);
        locationCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        /*
         * Google API client
         */
        if(googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
        }
        // connect() returns before the connection exists; onConnected fires later, which is why
        // the public methods check isConnected and isConnecting.
        googleApiClient.connect();

        locationClientListenerQueue = new LinkedList<>();
        locationClientRegisterList = new LinkedList<>();
        locationListenerMap = new HashMap<>();

        locationUpdateRequest = LocationRequest.create()
                .setInterval(GPS_UPDATE_INTERVAL)
                .setFastestInterval(GPS_UPDATE_FASTEST_INTERVAL)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationUpdateOnceRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(1)
                .setExpirationDuration(GPS_ATTEMPT_DURATION);
        /*
         * Geocoder
         */
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    public static boolean isGpsEnabled() {
        // With enabledOnly true only enabled providers are considered; if the best match is the
        // network provider, the result is false even when GPS is on.
        String provider = locationManager.getBestProvider(locationCriteria, true);
        return provider != null && provider.equals(LocationManager.GPS_PROVIDER) &&
                locationManager.isProviderEnabled(provider);
    }

    /**
     * Attempt to get current location
     * @param listener
     */
    public static void getLocation(LocationListener listener) {
        Log.w(TAG, "getLocation(): disConnect");

        // Wrapped before the state check so the immediate and queued paths both go through the
        // AppState and broadcast steps.
        LocationListenerWrapper listenerWrapper = new LocationListenerWrapper(listener);
        if(googleApiClient.isConnected()) {
            attemptLastLocation(listenerWrapper);
            Log.e(TAG, "getLocation(): one request attempting");
        }
        else if(googleApiClient.isConnecting()) {
            locationClientListenerQueue.offer(listenerWrapper);
            Log.e(TAG, "getLocation(): one request delayed");
        }
    }

    /**
     * Attempt the last location
     * @param listener
     */
    private static void attemptLastLocation(LocationListener listener) {
        // Either permission is enough; with neither, nothing happens and the listener is never
        // called.
        if((ActivityCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (ActivityCompat.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // Try lastLocation first
            if (LocationServices.FusedLocationApi.getLastLocation(googleApiClient) != null) {
                Log.e(TAG, "attemptLastLocation(): one request successfully handled");
                // A cached last fix is delivered synchronously, on the calling thread, before
                // getLocation returns.
                listener.onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(googleApiClient));
            } else {
                Log.e(TAG, "attemptLastLocation(): one request delayed again");
                // attempt one update as backup
                try {
                    // Falls back to a one-shot request; this wrapper is not put in
                    // locationListenerMap, so unregisterLocationUpdates cannot remove it.
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                            locationUpdateOnceRequest, listener);
                } catch (Exception e) {
                    // The failure is logged only; the listener gets no fix for this request.
                    Log.e(TAG, "attemptLastLocation(): one request delayed again" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Attach LocationListener to continuously listen to GPS update
     * @param listener
     */
    public static void registerLocationUpdates(LocationListener listener) {
        LocationListenerWrapper listenerWrapper = new LocationListenerWrapper(listener);
        // Stored before the connection check, so a request parked in the register list can still
        // be found and dropped by unregisterLocationUpdates.
        locationListenerMap.put(listener, listenerWrapper);
        if(googleApiClient.isConnected()) {
            if ((ActivityCompat.checkSelfPermission(context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                    (ActivityCompat.checkSelfPermission(context,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                        locationUpdateRequest, listenerWrapper);
                Log.d(TAG, "registerLocationUpdates(): one request handled");
            }
        }
        else if(googleApiClient.isConnecting()) {
            locationClientRegisterList.add(listenerWrapper);
            Log.d(TAG, "registerLocationUpdates(): one request delayed");
        }
    }

    /**
     * Remove the LocationListener from continuously listening to GPS update
     * @param listener
     */
    public static void unregisterLocationUpdates(LocationListener listener) {
        // remove returns null for a listener never registered, and then nothing else happens.
        LocationListenerWrapper listenerWrapper = locationListenerMap.remove(listener);
        if(listenerWrapper != null) {
            // Taking it out of the pending list stops a later onConnected from registering it.
            locationClientRegisterList.remove(listenerWrapper);
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, listenerWrapper);
        }
    }

    /**
     * Blocking lookup that asks for at most one result; returns null both when nothing is found
     * and when the geocoder throws, so callers cannot tell those apart.
     */
    public static Address getAddress(Location location) {
        Address address = null;
        try {
            List<Address> addressList = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            if(addressList.size() > 0)
                address =  addressList.get(0);
        }
        catch (Exception e) {
            // Do nothing
        }
        return address;
    }

    public static Address getAddress(String geohashString) {
        // Decodes the geohash to a single latitude/longitude point, then does the same one-result
        // lookup as the Location overload.
        GeoHash geoHash = GeoHash.fromGeohashString(geohashString);
        WGS84Point location = geoHash.getPoint();
        Address address = null;
        try {
            List<Address> addressList = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            if(addressList.size() > 0)
                address =  addressList.get(0);
        }
        catch (Exception e) {
            // Do nothing
        }
        return address;
    }

    public static Address getAddress(double latitude, double longitude) {
        Address address = null;
        try {
            List<Address> addressList = geocoder.getFromLocation(
                    latitude, longitude, 1);
            if(addressList.size() > 0)
                address =  addressList.get(0);
        }
        catch (Exception e) {
            // Do nothing
        }
        return address;
    }

    /**
     * Receives the looked-up address on the main thread; the value is null when the lookup found
     * nothing or failed.
     */
    public static interface GeocodingAsyncCallback {
        void run(android.location.Address address);
    }
    private static class GeocodingAsyncTask extends AsyncTask<Location, Void, Address> {
        private Context context;
        private GeocodingAsyncCallback callback;
        public GeocodingAsyncTask(Context context, GeocodingAsyncCallback callback) {
            this.context = context;
            this.callback = callback;
        }
        @Override
        protected Address doInBackground(Location... params) {
            // A task started with no Location yields null, which reaches the callback like a
            // failed lookup.
            if(params.length == 0)
                return null;
            // getAddress blocks, so it is called here in doInBackground rather than on the main
            // thread.
            return GpsService.getAddress(params[0]);
        }
        @Override
        protected void onPostExecute(Address result) {
            // onPostExecute runs on the main thread after doInBackground returns.
            callback.run(result);
        }
    }
    public static void getAddressAsync(String geohashString, GeocodingAsyncCallback callback) {
        GeoHash geoHash = GeoHash.fromGeohashString(geohashString);
        WGS84Point point = geoHash.getPoint();
        // The empty provider name does not matter, since getAddress(Location) reads only latitude
        // and longitude.
        Location location = new Location("");
        location.setLatitude(point.getLatitude());
        location.setLongitude(point.getLongitude());
        GeocodingAsyncTask task = new GeocodingAsyncTask(context, callback);
        task.execute(location);
    }
}
