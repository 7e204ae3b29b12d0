// Stand-in for Play services' FusedLocationProviderApi, handing on to Android's LocationManager:
// the last location is the newest last-known fix of the enabled providers; updates come from GPS
// for high accuracy and from the network otherwise, at the request's interval, until its number of
// updates or its duration runs out.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> forwards = new HashMap<>();

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
        }
        return last;
    }

    public void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request,
                                       final LocationListener listener) {
        removeLocationUpdates(client, listener);
        final android.location.LocationListener forward = new android.location.LocationListener() {
            private int count;

            @Override
            public void onLocationChanged(Location location) {
                if (++count >= request.numUpdates) removeLocationUpdates(client, listener);
                listener.onLocationChanged(location);
            }
        };
        forwards.put(listener, forward);
        manager(client).requestLocationUpdates(request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                        ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                request.interval, 0, forward, Looper.getMainLooper());
        // The expiry clock starts here, when updates are requested; in Play services it starts
        // when setExpirationDuration is called.
        if (request.expirationDuration < Long.MAX_VALUE) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (forwards.get(listener) == forward) removeLocationUpdates(client, listener);
                }
            }, request.expirationDuration);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = forwards.remove(listener);
        if (forward != null) manager(client).removeUpdates(forward);
    }

    private static LocationManager manager(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
