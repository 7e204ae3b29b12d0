/*
 * Shows AppService.skateList as a list of names and connects the skate that is tapped. The adapter
 * reads the shared list on every call and keeps no copy, so updateDeviceList only has to tell the
 * list view to refresh. connect first disconnects any other skate still linked. It then installs
 * the tapped skate as AppService's current skate, attaches a DefaultSkateStateListener and starts
 * the link with the application context.
 */
package com.pridanor.rocketskates.app.ui.component;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.melnetix.r.sdk.Skate;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.service.DefaultSkateStateListener;
import com.pridanor.rocketskates.app.ui.BasePortraitActivity;
import com.danh32.fontify.TextView;

/**
 * Lists the skates found by ConnectActivity's scan (AppService's skateList). Tapping one connects
 * it the way the dashboard reconnects the last skate.
 */
public class DeviceListFragment extends Fragment {

    private ListView deviceList;
    private DeviceListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);
        deviceList = view.findViewById(R.id.device_list);
        adapter = new DeviceListAdapter(getActivity());
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used as a direct index into skateList, so it matches the tapped
                // row only while the adapter reflects the current list.
                connect(AppService.get().skateList.get(position));
            }
        });
        return view;
    }

    /**
     * Called by ConnectActivity whenever the list changes; before the view exists it does nothing.
     */
    public void updateDeviceList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Tapping the skate that is already current skips the disconnect and calls connect on it
     * again.
     */
    private void connect(Skate skate) {
        // Another skate still linked is disconnected before AppService's skate is replaced.
        if (BasePortraitActivity.hasSkate() && AppService.get().skate != skate && AppService.get().skate.getStatus() != Skate.STATUS_DISCONNECTED) {
            AppService.get().skate.disconnect();
        }
        AppService.get().skate = skate;
        // The listener and connect get the application context, which outlives this activity.
        skate.setSkateStateListener(new DefaultSkateStateListener(getActivity().getApplicationContext()));
        skate.connect(getActivity().getApplicationContext());
    }

    private class DeviceListAdapter extends BaseAdapter {
        private Context context;

        DeviceListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The count and the rows come straight from skateList, so a change to the list shows
            // once notifyDataSetChanged runs.
            return AppService.get().skateList.size();
        }

        @Override
        public Object getItem(int position) {
            return AppService.get().skateList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they are not stable when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and a new row is inflated only when none is offered.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.device_name_text)).setText(AppService.get().skateList.get(position).getName());
            return convertView;
        }
    }
}
