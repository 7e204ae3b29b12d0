// Stand-in for Play services' GoogleMap: only its map type constant is used (the map is a renderer
// that nothing here creates).
package com.google.android.gms.maps;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
}
