package com.pridanor.rocketskates.app.ui.main;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.main.dashboard.DashboardNewFragment;
import com.pridanor.rocketskates.app.ui.main.dashboard.NoDevFragment;

/**
 * MainFragment's pager: one page, NoDevFragment while AppState.mFragmentToShow is 0 and
 * DashboardNewFragment for 1 (RocketSkates) and 2 (Blink). notifyDataSetChanged() swaps it.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {

    private Context context;

    public PagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return AppState.mFragmentToShow == 0 ? NoDevFragment.newInstance() : new DashboardNewFragment();
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // The page is built again from mFragmentToShow on every notifyDataSetChanged().
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(R.string.acton_title);
    }
}
