/*
 * Finds nearby skates over Bluetooth LE and keeps them in one shared list. startScan clears the
 * list, starts either the Lollipop scanner or the older adapter scan, and schedules a stop after
 * SCAN_PERIOD. Each advertisement goes to a single-thread executor, which checks the advertised
 * name and the address before adding a Skate. Discovery events are posted back through the
 * handler. stopScan, called directly or by the timeout, stops the radio scan, reports the final
 * list and drops the scan listener. All of this state lives in the one instance returned by get().
 */
package com.melnetix.r.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Singleton class responsible for scanning, it holds a list of discovered
 * skates and also a scan listener, which upon the completion of the scan would
 * provide a list of all retrieved skates.
 */
public class SkateScanner {
    private static final String TAG = SkateScanner.class.getSimpleName();
    /**
     * Scan timeout in milliseconds: 10 * 1000 = 10000, so a scan stops itself after ten seconds
     * unless stopScan runs first.
     */
    private static final long SCAN_PERIOD = 10 * 1000;
    private static final UUID[] VALID_SERVICE_IDS = {
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    };
    /**
     * Used with Pattern.matches, which must match the whole name: the first character must come
     * from the bracketed class and at least one more character must follow, so a one-character
     * name never passes.
     */
    private static final String DEVICE_NAME_PATTERN = "^[R|B|TS|A|Q].+";

    private static SkateScanner instance;
    private List<Skate> skateList;
    /**
     * Set only once a scan has really started, and used by startScan and stopScan to ignore
     * repeated calls.
     */
    private boolean scanning = false;

    private SkateScanListener scanListener;
    private LastDeviceFoundListener lastDeviceFoundListener;
    private BluetoothAdapter btAdapter;
    /**
     * Evaluated once per instance; on API 21 and later the BluetoothLeScanner path is used,
     * otherwise the adapter's startLeScan and stopLeScan.
     */
    private boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    private Handler handler;
    /**
     * Holds the lazily built Lollipop ScanCallback, so stopping passes the same instance that
     * starting registered.
     */
    private Object mScanCallback;
    /**
     * RSSI of the latest Lollipop scan result of any device, written on the scan callback thread
     * before the name check; the legacy callback never updates it.
     */
    private int rssi;
    /**
     * A single worker thread runs the check and the add for each result in turn, so two results
     * for one address cannot both be added.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    private SkateScanner() {
        // The scan results' executor adds to this list while other threads read it.
        skateList = Collections.synchronizedList(new ArrayList<Skate>());
        // Handler() binds to the calling thread's Looper, so the first get() must run on a thread
        // that has one; listener calls and the timeout run on that thread.
        handler = new Handler();
        // getDefaultAdapter returns null on hardware without Bluetooth, which hasBluetooth and
        // isBluetoothEnabled check.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setLastDeviceFoundListener(LastDeviceFoundListener lastDeviceFoundListener) {
        this.lastDeviceFoundListener = lastDeviceFoundListener;
    }

    public interface LastDeviceFoundListener {
        public void FoundLastDevice(BluetoothDevice mDevice);

        public void onError();
    }
    /**
     * Sets the scan listener.
     */
    public void setScanListener(SkateScanListener scanListener) {
        this.scanListener = scanListener;
    }

    /**
     * Tests if the device has Bluetooth.
     */
    public boolean hasBluetooth() {
        return btAdapter != null;
    }

    /**
     * Tests if Bluetooth is enabled.
     */
    public boolean isBluetoothEnabled() {
        return btAdapter != null &&
                btAdapter.isEnabled();
    }

    /**
     * Tests if any of the discovered skates is connected.
     */
    public boolean isConnected() {
        for (Skate skate : skateList) {
            if (skate.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Initializes the scan and sets the automatic timeout on the default handler
     * thread.
     * <p/>
     * If there's an ongoing scan process, nothing happens.
     * <p/>
     * An error is reported to the scan listener if there is no Bluetooth
     * adapter, or if Bluetooth is turned off.
     */
    public void startScan() {
        if (!isScanning()) {
            // The list is emptied even when the start below fails, so no skates from an earlier
            // scan remain.
            skateList.clear();
            // Both failure cases report onError and leave scanning false, so a later call can try
            // again.
            if (!hasBluetooth()) {
                if (scanListener != null) {
                    scanListener.onError();
                }
            } else if (!isBluetoothEnabled()) {
                if (scanListener != null) {
                    scanListener.onError();
                }
            } else {
                if (isLollipop) {
                    startScanLollipop();
                } else {
                    btAdapter.startLeScan(scanCallback);
                }
                // Set before onScanStarted, so a listener that calls isScanning sees true.
                scanning = true;
                if (scanListener != null) {
                    scanListener.onScanStarted();
                }
                // stopScan removes this callback, so a manual stop also cancels the timeout and
                // its onError call.
                handler.postDelayed(delayedStop, SCAN_PERIOD);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScanLollipop() {

        BluetoothLeScanner mBluetoothLeScanner = btAdapter.getBluetoothLeScanner();
        // Reached only after isBluetoothEnabled passed in startScan.
        mBluetoothLeScanner.startScan(getLollipopScanCallback());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScanLollipop(UUID[] serviceUuids) {
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        for (UUID serviceId : serviceUuids) {
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceId)).build();
            filters.add(filter);
        }

        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();

        BluetoothLeScanner mBluetoothLeScanner = btAdapter.getBluetoothLeScanner();
        mBluetoothLeScanner.startScan(filters, settings, getLollipopScanCallback());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback getLollipopScanCallback() {
        if (mScanCallback == null) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {

                    final BluetoothDevice device = result.getDevice();
                    rssi = result.getRssi();
                    // Parsing and matching run off the scan callback thread, one result at a time
                    // on the scanner's single-thread executor.
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            // The name check runs first, so the list is searched only for devices
                            // whose advertised name matches.
                            if (isValidDevice(device, result.getScanRecord().getBytes()) &&
                                    isNewDevice(device)) {
                                addDevice(device);
                            }
                        }
                    });
                }
            };
        }
        return (ScanCallback) mScanCallback;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScanLollipop() {
        if (btAdapter != null) {
            BluetoothLeScanner mBluetoothLeScanner = btAdapter.getBluetoothLeScanner();
            // getBluetoothLeScanner can return null when Bluetooth is off, in which case the stop
            // is skipped.
            if (mBluetoothLeScanner != null)
                mBluetoothLeScanner.stopScan(getLollipopScanCallback());
        }
    }

    /**
     * Stops an ongoing scan operation and removes the callbacks from the handler.
     */
    public void stopScan() {
        if (isScanning()) {
            if (isLollipop) {
                stopScanLollipop();
            } else {
                btAdapter.stopLeScan(scanCallback);
            }
            handler.removeCallbacks(delayedStop);
            scanning = false;
            if (scanListener != null) {
                // Receives the live shared list, not a copy; the next startScan empties it.
                scanListener.onScanEnded(skateList);
                // After this, each new scan needs setScanListener again to receive onScanStarted,
                // onSkateDiscovered and onScanEnded.
                scanListener = null;
            }
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Timeout path: ends the scan, then reports onError to the last-device listener if one is set,
     * whether or not skates were found.
     */
    private Runnable delayedStop = new Runnable() {
        @Override
        public void run() {
            stopScan();
            if (lastDeviceFoundListener != null) {
                lastDeviceFoundListener.onError();
            }
        }
    };

    /**
     * Callback for the pre-Lollipop scan; its rssi parameter shadows the field, which stays
     * unchanged on this path.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    if (isValidDevice(device, scanRecord) && isNewDevice(device)) {
                        addDevice(device);
                    }
                }
            });
        }
    };

    /**
     * A device is accepted only when the scan record yields a name and that name matches
     * DEVICE_NAME_PATTERN.
     */
    private boolean isValidDevice(BluetoothDevice device, byte[] scanRecord) {
        BleUtil.BleAdvertisedData bleAdvertisedData = BleUtil.parseAdvertisedData(scanRecord);

        return bleAdvertisedData.getName() != null && Pattern.matches(DEVICE_NAME_PATTERN, bleAdvertisedData.getName());
    }

    /**
     * Linear search by MAC address, keeping one Skate per address within a scan.
     */
    private boolean isNewDevice(BluetoothDevice device) {
        for (Skate skate : skateList) {
            if (skate.getAddress().equals(device.getAddress())) {
                return false;
            }
        }
        return true;
    }

    private void addDevice(final BluetoothDevice device) {
        final Skate skate = new Skate(device);
        skateList.add(skate);
        // Listener calls are posted to the handler so they run on its thread rather than on the
        // executor's.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (scanListener != null) {
                    scanListener.onSkateDiscovered(skate);
                }
                if (lastDeviceFoundListener != null) {
                    lastDeviceFoundListener.FoundLastDevice(device);
                }
            }
        });
    }

    /**
     * Returns the synchronized list itself; iterating it from outside must hold its lock, as
     * Collections.synchronizedList requires.
     */
    public List<Skate> getSkateList() {
        return skateList;
    }

    /**
     * Retrieves a Skate object based on the MAC address. This will only
     * work if Bluetooth is enabled and if Bluetooth is supported at the hardware
     * level. Otherwise, it will return null.
     */
    public Skate obtainSkate(String macAddr) {
        // Builds a new Skate for a known address without scanning and does not add it to
        // skateList; getRemoteDevice throws IllegalArgumentException for a malformed address, such
        // as one in lower case.
        if (!hasBluetooth() || !isBluetoothEnabled()) {
            return null;
        }
        return new Skate(btAdapter.getRemoteDevice(macAddr));
    }

    public static SkateScanner get() {
        // Creates the single instance on the first call; that caller's thread fixes the handler's
        // Looper.
        if (instance == null) {
            instance = new SkateScanner();
        }
        return instance;
    }

    public int getRssi() {
        return rssi;
    }
}
