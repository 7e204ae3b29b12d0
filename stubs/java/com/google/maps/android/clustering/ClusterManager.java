// Stand-in for the maps utility library's ClusterManager: the type of the manager that would group
// ClusterItems on a map (nothing here creates one).
package com.google.maps.android.clustering;

public class ClusterManager<T extends ClusterItem> {
}
