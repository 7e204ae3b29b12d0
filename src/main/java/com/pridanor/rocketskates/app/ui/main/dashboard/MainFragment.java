/*
 * Hosts the main tabbed screen: a ViewPager filled by PagerAdapter and tied to a TabLayout. While
 * the view exists, a receiver listens for connection broadcasts. On connect it picks which page
 * the adapter should show by writing AppState.mFragmentToShow from the remembered device name,
 * then tells the adapter to refresh.
 */
package com.pridanor.rocketskates.app.ui.main.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.main.PagerAdapter;

public class MainFragment extends Fragment {

    private TabLayout mTabLayout;

    private ViewPager mViewPager;
    private PagerAdapter pagerAdapter;


    public MainFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        mTabLayout = view.findViewById(R.id.tab_layout);
        mViewPager = view.findViewById(R.id.view_pager);
        Toolbar toolbar = view.findViewById(R.id.toolbar_tabbar);

        // Registered with the activity for as long as the view and its pager adapter exist.
        getActivity().registerReceiver(connectionStateReceiver, createSkateStateUpdateIntentFilter());

        setupViewPager();
        return view;
    }

    //初始化tab的各个界面
    private void setupViewPager() {

        // The child fragment manager nests the pager's fragments inside this fragment, so they go
        // away when it does.
        pagerAdapter = new PagerAdapter(getChildFragmentManager(), getActivity());
        mViewPager.setAdapter(pagerAdapter);
        // Builds the tabs from the adapter's pages.
        mTabLayout.setupWithViewPager(mViewPager);

    }

    private BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null name gives 0, and a name of R or TS followed by a digit gives 1, as in "TS12"
            // or "R3x". B followed by a digit gives 2, as in "B2". Any other name leaves
            // mFragmentToShow as it was, and the pager is not refreshed.
            if (intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.ble_device_connected")) {
                if (AppState.lastDeviceName == null) {
                    AppState.mFragmentToShow = 0;
                    pagerAdapter.notifyDataSetChanged();
                } else if (AppState.lastDeviceName.matches("^(R|TS)\\d+.*")) {
                    Log.e("connectionStateReceiver", "connectionStateReceiver000000000");
                    AppState.mFragmentToShow = 1;
                    pagerAdapter.notifyDataSetChanged();

                } else if (AppState.lastDeviceName.matches("^(B)\\d+.*")) {
                    Log.e("connectionStateReceiver", "connectionStateReceiver11111111");
                    AppState.mFragmentToShow = 2;
                    pagerAdapter.notifyDataSetChanged();

                }
            } else if (intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.ble_device_disconnected")) {
            } else if (intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.ble_data_available")) {

            }
        }
    };

    /**
     * Disconnected and data available are registered, but the receiver does nothing for them.
     */
    private IntentFilter createSkateStateUpdateIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pridanor.rocketskates.app.broadcast.ble_device_connected");
        filter.addAction("com.pridanor.rocketskates.app.broadcast.ble_device_disconnected");
        filter.addAction("com.pridanor.rocketskates.app.broadcast.ble_data_available");
        return filter;
    }


    public void onDestroyView() {
        try {
            // A failure such as a receiver that is not registered is only logged, so
            // super.onDestroyView() still runs.
            getActivity().unregisterReceiver(connectionStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }
}
