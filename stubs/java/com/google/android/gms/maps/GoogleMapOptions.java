// Stand-in for Play services' GoogleMapOptions: the settings a map would be created with.
package com.google.android.gms.maps;

/**
 * The options are only stored here; no map is ever created from them.
 */
public final class GoogleMapOptions {
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private boolean compassEnabled = true, rotateGesturesEnabled = true, tiltGesturesEnabled = true;

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
        return this;
    }
}
