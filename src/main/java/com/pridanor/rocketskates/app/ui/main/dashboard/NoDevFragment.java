/*
 * Shows the screen for when no skate is linked, where tapping the status text opens
 * ConnectActivity. While its view exists it listens for connection broadcasts. On connect or on
 * data available it sets AppState.mFragmentToShow from the remembered device name. It does not
 * refresh any pager itself.
 */
package com.pridanor.rocketskates.app.ui.main.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.status.ConnectActivity;
import com.danh32.fontify.TextView;

public class NoDevFragment extends Fragment {

    private TextView tap;
    private String TAG="NoDevFragment";


    public NoDevFragment() {
        // Required empty public constructor
    }

    /**
     *
     * @return A new instance of fragment NoDevFragment.
     */
    public static NoDevFragment newInstance() {
        // The arguments bundle is empty, so the fragment reads nothing from it.
        NoDevFragment fragment = new NoDevFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_no_dev, container, false);
        // The status text is the only way from this screen to ConnectActivity.
        tap = view.findViewById(R.id.nodev_status_tap);
        tap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ConnectActivity.class));
            }
        });

        // Registered every time the view is created and unregistered when it is destroyed.
        getActivity().registerReceiver(connectionStateReceiver, createSkateStateUpdateIntentFilter());
        return view;
    }

    /**
     * Lists the same three actions as MainFragment's filter, so both receivers get the same
     * broadcasts.
     */
    private IntentFilter createSkateStateUpdateIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pridanor.rocketskates.app.broadcast.ble_device_connected");
        filter.addAction("com.pridanor.rocketskates.app.broadcast.ble_device_disconnected");
        filter.addAction("com.pridanor.rocketskates.app.broadcast.ble_data_available");
        return filter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }
    private BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the same name patterns as MainFragment, but unmatched names fall back to 0 and
            // the pager is not refreshed here. A name not yet remembered gives 0, as in MainFragment.
            if (intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.ble_device_connected")) {
                if (AppState.lastDeviceName == null) {
                    AppState.mFragmentToShow = 0;
                } else if (AppState.lastDeviceName.matches("^(R|TS)\\d+.*")) {
                    AppState.mFragmentToShow = 1;

                } else if (AppState.lastDeviceName.matches("^(B)\\d+.*")) {
                    AppState.mFragmentToShow = 2;
                } else {
                    AppState.mFragmentToShow = 0;
                }

            } else if (intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.ble_device_disconnected")) {
            } else if (intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.ble_data_available")) {
                // Data available repeats the connect mapping, so a data broadcast also sets the
                // page: for example "B7" gives 2, "TS3" gives 1 and "X1" gives 0.
                if (AppState.lastDeviceName == null) {
                    AppState.mFragmentToShow = 0;
                } else if (AppState.lastDeviceName.matches("^(R|TS)\\d+.*")) {
                    AppState.mFragmentToShow = 1;

                } else if (AppState.lastDeviceName.matches("^(B)\\d+.*")) {
                    AppState.mFragmentToShow = 2;
                } else {
                    AppState.mFragmentToShow = 0;
                }

            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG,"onResume");
        // The receiver field is set when the fragment is constructed, so this logs whether it
        // exists at resume.
        Log.e(TAG+"onResume", String.valueOf(connectionStateReceiver==null));
    }
    public void onDestroyView() {
        try {
            // Failures, such as a receiver that was never registered, are only logged so that
            // super.onDestroyView() still runs.
            getActivity().unregisterReceiver(connectionStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }


}
