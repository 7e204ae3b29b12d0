/*
 * Lets the user scan for skates over Bluetooth, lists what is found, and closes once a skate is
 * connected, after recording that device on the signed-in Parse user. onCreate stops any scan
 * already running on the shared SkateScanner, builds the views, then registers a receiver for the
 * app's BLE broadcasts and Bluetooth adapter state changes. onDestroy undoes the scan listener and
 * the receiver. Discovered skates are kept in the shared AppService.skateList, and
 * updateDeviceList asks the list fragment to refresh. When location permission is granted, the
 * scan button is clicked again so the scan runs through the same path.
 */
package com.pridanor.rocketskates.app.ui.status;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.melnetix.r.sdk.Skate;
import com.melnetix.r.sdk.SkateScanListener;
import com.melnetix.r.sdk.SkateScanner;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.BasePortraitActivity;
import com.pridanor.rocketskates.app.ui.component.DeviceListFragment;
import com.parse.ParseUser;

import java.util.List;

public class ConnectActivity extends BasePortraitActivity {

	private static final String TAG = "ConnectActivity";

	/**
	 * Matches models that start with R or TS followed by a digit, such as "R1" or "TS12";
	 * BLINK_DEVICE_NAME_PATTERN matches B plus a digit, such as "B3".
	 */
	private static final String ROCKETSKATES_DEVICE_NAME_PATTERN = "^(R|TS)\\d+.*";
	private static final String BLINK_DEVICE_NAME_PATTERN = "^B\\d+.*";

	private Context context;
	private TextView bluetoothStatusText;

	private DeviceListFragment deviceListFragment;
	private FloatingActionButton scanButton;	
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// Any earlier scan on the SkateScanner singleton is stopped and its last-device-found
		// listener dropped before this screen installs its own scan listener.
		SkateScanner.get().setLastDeviceFoundListener(null);
		SkateScanner.get().stopScan();

		initViews(savedInstanceState);

		// The receiver is registered only after initViews, because its handlers use the views and
		// the fragment; onDestroy unregisters it.
		registerReceiver(connectionStateReceiver, connectSkateStateUpdateIntentFilter());
	}

	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_connect);

		deviceListFragment = new DeviceListFragment();

		bluetoothStatusText = this.findViewById(R.id.bluetooth_status_text);

		// Starts this screen with an empty shared list; the null check covers an AppService that
		// has not been created.
		if(AppService.get() != null) {
			AppService.get().skateList.clear();
		}


		// toolbar
		toolbar = findViewById(R.id.connect_toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		scanButton = findViewById(R.id.scan_button);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without Bluetooth hardware the button does nothing; with the adapter off, it
				// turns the adapter on instead of scanning.
				if(SkateScanner.get().hasBluetooth()) {
					if(!SkateScanner.get().hasBluetooth() || SkateScanner.get().isBluetoothEnabled()) {
						AppService.get().skateList.clear();
						updateDeviceList();
						if (ContextCompat.checkSelfPermission(ConnectActivity.this,
								Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
							// The listener is set before startScan so discoveries from the start
							// of the scan reach the shared list and the fragment.
							SkateScanner.get().setScanListener(new SkateScanListener() {
								@Override
								public void onSkateDiscovered(Skate device) {
									AppService.get().skateList.add(device);
									updateDeviceList();
								}

								@Override
								public void onError() { }

								@Override
								public void onScanStarted() { updateBluetoothStatus(); }

								@Override
								public void onScanEnded(List<Skate> scanRecord) {
									updateBluetoothStatus();
									updateDeviceList();
								}
							});
							SkateScanner.get().startScan();
						} else {
							// The scan starts once the user allows location (onRequestPermissionsResult).
							ActivityCompat.requestPermissions(ConnectActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
						}
					} else {
						enableBluetooth();
					}
				}
			}
		});

		// Initial status is shown only on hardware with Bluetooth; updateReadyState may finish the
		// activity at once if a skate is already connected.
		if(SkateScanner.get().hasBluetooth()) {
			updateBluetoothStatus();
			updateReadyState();
		}
	}

	private void bluetoothEnabled() {
		// commitAllowingStateLoss lets this run from a broadcast even after the activity state has
		// been saved; replace re-attaches the same fragment instance into the container.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.device_list_container, deviceListFragment)
				.commitAllowingStateLoss();
		// The text depends on whether SkateScanner is scanning right now, so onScanStarted and
		// onScanEnded refresh it.
		bluetoothStatusText.setText(SkateScanner.get().isScanning() ? getString(R.string.connectactivity_scanning) : getString(R.string.connectactivity_click_to_scan));
		scanButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#e72f2c")));
	}

	private void bluetoothDisabled() {
		if(deviceListFragment != null) {
			getSupportFragmentManager()
					.beginTransaction()
					.remove(deviceListFragment)
					.commitAllowingStateLoss();
		}
		bluetoothStatusText.setText(R.string.connectactivity_turn_on);
		scanButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#cccccc")));
	}

	public void updateBluetoothStatus() {
		if(SkateScanner.get().isBluetoothEnabled()) {
			bluetoothEnabled();
		} else {
			bluetoothDisabled();
		}
	}

	/**
	 * With a connected skate and a signed-in user, the skate name is added to "serialNums"
	 * (addUnique skips duplicates) and the model picks the device type: "TS12" saves
	 * "RocketSkates", "B3" saves "Blink", and "X1" matches neither and is not saved. With no
	 * signed-in user the activity stays open.
	 */
	public void updateReadyState() {
		if(BasePortraitActivity.isSkateConnected()) {
			ParseUser parseUser = ParseUser.getCurrentUser();
			if(parseUser != null) {
				parseUser.addUnique("serialNums", AppService.get().skate.getName());
				if (AppService.get().skate.getModel().matches(ROCKETSKATES_DEVICE_NAME_PATTERN)) {
					parseUser.addUnique("devices", "RocketSkates");
					parseUser.saveInBackground();
				} else if(AppService.get().skate.getModel().matches(BLINK_DEVICE_NAME_PATTERN)) {
					parseUser.addUnique("devices", "Blink");
					parseUser.saveInBackground();
				} else {
					finish();
				}

				finish();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// grantResults is empty when the request is cancelled; the request code is not checked.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			scanButton.performClick();
		}
	}

	/**
	 * The outcome arrives as an ACTION_STATE_CHANGED broadcast, which the receiver turns into
	 * updateBluetoothStatus.
	 */
	private void enableBluetooth() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mBluetoothAdapter.enable();
	}

	public void updateDeviceList() {
		deviceListFragment.updateDeviceList();
	}

	private IntentFilter connectSkateStateUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pridanor.rocketskates.app.broadcast.ble_device_connected");
		intentFilter.addAction("com.pridanor.rocketskates.app.broadcast.ble_device_disconnected");
		intentFilter.addAction("com.pridanor.rocketskates.app.broadcast.ble_device_status_changed");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction("com.pridanor.rocketskates.app.broadcast.ble_data_available");
		return intentFilter;
	}

	private BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Data, disconnect and status-change broadcasts refresh the list and check whether a
			// connected skate lets the screen close.
			if (intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.ble_data_available") || intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.ble_device_disconnected") || intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.ble_device_status_changed")) {
				updateDeviceList();
				updateReadyState();
			} else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra gives -1, which matches neither branch and is ignored, as are
				// the turning-on and turning-off states.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

				if (state == BluetoothAdapter.STATE_OFF) {
					// When Bluetooth turns off, the current skate and the found list are both
					// cleared so no stale device stays selectable.
					AppService.get().skate = null;
					AppService.get().skateList.clear();
					updateDeviceList();
					updateBluetoothStatus();
				} else if (state == BluetoothAdapter.STATE_ON) {
					updateBluetoothStatus();
				}
			}
		}
	};

	@Override
    protected void onDestroy() {
        SkateScanner.get().stopScan();
        SkateScanner.get().setScanListener(null);
        // Any exception from unregistering is caught and printed so super.onDestroy still runs.
        try {
			unregisterReceiver(connectionStateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
		
	}
}
