// Stand-in for simple-location-tracker's LocationTracker: listens to Android's LocationManager on
// the providers its settings name, hands each fix to onLocationFound, reports a provider that is
// off to onProviderError and calls onTimeout when no fix came within the settings' timeout.
package fr.quentinklein.slt;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public abstract class LocationTracker {
    private final LocationManager locationManager;
    private final TrackerSettings settings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean found;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (!found) onTimeout();
        }
    };
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            found = true;
            onLocationFound(location);
        }
    };

    public LocationTracker(Context context) {
        this(context, new TrackerSettings());
    }

    public LocationTracker(Context context, TrackerSettings settings) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.settings = settings;
    }

    public final void startListening() {
        found = false;
        if (settings.useGPS) listen(LocationManager.GPS_PROVIDER);
        if (settings.useNetwork) listen(LocationManager.NETWORK_PROVIDER);
        if (settings.usePassive) listen(LocationManager.PASSIVE_PROVIDER);
        handler.postDelayed(timeout, settings.timeout);
    }

    private void listen(String provider) {
        if (locationManager.isProviderEnabled(provider)) {
            locationManager.requestLocationUpdates(provider, settings.timeBetweenUpdates,
                    settings.metersBetweenUpdates, listener, Looper.getMainLooper());
        } else {
            onProviderError(new ProviderError(provider));
        }
    }

    public final void stopListening() {
        locationManager.removeUpdates(listener);
        handler.removeCallbacks(timeout);
    }

    public abstract void onLocationFound(Location location);

    public abstract void onTimeout();

    public void onProviderError(ProviderError providerError) {
        Log.w("LocationTracker", providerError.getMessage());
    }
}
