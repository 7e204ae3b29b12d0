/*
 * Inflates the about layout and fills the version line with the package's versionName, formatted
 * through the about_version string.
 */
package com.pridanor.rocketskates.app.ui.main.about;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridanor.rocketskates.app.R;
import com.danh32.fontify.TextView;

/**
 * About page of the drawer: the app's name and version.
 */
public class AboutActonFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        TextView version = view.findViewById(R.id.about_version);
        // If the package lookup throws, the stack trace is printed and the version line keeps the
        // layout's text.
        try {
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            version.setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Nothing in this class calls or registers this listener.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
