// Stand-in for Play services' SupportMapFragment: the fragment type a map would be shown in.
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {
}
