package com.pridanor.rocketskates.app.ui.main.dashboard;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Only its listener is used: MainActivity implements it.
 */
public class DashboardFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
