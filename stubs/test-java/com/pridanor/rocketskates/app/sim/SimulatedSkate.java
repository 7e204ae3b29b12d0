package com.pridanor.rocketskates.app.sim;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.melnetix.r.sdk.LightMode;
import com.melnetix.r.sdk.SkateMode;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * A simulated skate: a stand-in for the skate device, played on Robolectric's Bluetooth shadows.
 * It advertises its name to the phone's LE scanner, accepts a GATT connection with service ffe0 /
 * characteristic ffe1, and answers each frame the app writes ("AS" .. suffix "AE") the way the
 * skate side of the protocol in com.melnetix.r.sdk.Skate reads it: V gives the model, M the
 * mileage, C clears the mileage, P and R the telemetry of the unit addressed. Its telemetry comes
 * from its state: the mode and light it was sent, the speed the remote frames ask for, and battery
 * and mileage that change with riding (on the host's clock).
 * The model is the name's letter and digit ("R8.." is R8, "B2.." is B2).
 * Bytes as in the SDK: units '1' master, '2' slave, '3' blink; mode/control 'Q' asks for nothing.
 */
public class SimulatedSkate {
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final int RPM_PER_SPEED = 10;
    private static final double METERS_PER_RPM_SECOND = 0.003070;
    private static final float METERS_PER_PERCENT = 100;
    /** Callbacks reach the app later, on this thread, as a real Bluetooth stack delivers them. */
    private static final ExecutorService RADIO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "simulated-skate-radio");
        thread.setDaemon(true);
        return thread;
    });
    private static final List<SimulatedSkate> SKATES = new ArrayList<>();
    private static BluetoothAdapter skatesAdapter;
    private static int count;

    private final BluetoothDevice device;
    private final char modelLetter;
    private final int modelNumber;
    private final ScanResult advertisement;
    private final BluetoothGattCharacteristic notifier = newCharacteristic();
    private BluetoothGatt gatt;
    private int mode = 'N';
    private int control = 'Q';
    private int light = 'N';
    private int weight;
    private int speed;
    private float battery = 100;
    private float mileage;
    private boolean mileageReset;
    private long lastRideTime = SystemClock.elapsedRealtime();
    private String lastFrame = "";

    /**
     * Starts advertising under the given name. The phone's Bluetooth is switched by
     * setBluetoothEnabled; Robolectric starts with it off.
     */
    public SimulatedSkate(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int number;
        synchronized (SKATES) {
            // A new adapter means a new test or run: skates of the previous one are gone.
            if (adapter != skatesAdapter) {
                SKATES.clear();
                skatesAdapter = adapter;
            }
            SKATES.add(this);
            number = ++count;
        }
        device = adapter.getRemoteDevice(String.format("5E:4A:7E:00:00:%02X", number & 0xFF));
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        modelLetter = name.charAt(0);
        modelNumber = Math.max(0, Character.digit(name.charAt(1), 10));
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[nameBytes.length + 9];
        // AD structures: flags, complete local name, the 16-bit service UUID ffe0.
        System.arraycopy(new byte[]{2, 0x01, 0x06, (byte) (nameBytes.length + 1), 0x09}, 0, record, 0, 5);
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        System.arraycopy(new byte[]{3, 0x03, (byte) 0xe0, (byte) 0xff}, 0, record, 5 + nameBytes.length, 4);
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
        advertise();
    }

    /** Switches the phone's Bluetooth; switching it off drops every simulated connection. */
    public static void setBluetoothEnabled(boolean enabled) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
        synchronized (SKATES) {
            for (SimulatedSkate skate : SKATES) {
                if (enabled) {
                    skate.advertise();
                } else {
                    skate.dropConnection();
                }
            }
        }
    }

    /** Stored results reach each later scan; a scan already running gets it at once. */
    private void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            shadowOf(scanner).addScanResult(advertisement);
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
            }
        }
    }

    private static BluetoothGattCharacteristic newCharacteristic() {
        return new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /** The app called connectGatt: offer the service and report the connection. */
    private void onConnect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = newCharacteristic();
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.setRssi(-60);
        shadow.setGattCallback(new Relay(shadow.getGattCallback()));
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            gatt = newGatt;
            shadow.notifyConnection(device.getAddress());
        }
    }

    /** The skate goes out of range: the app's GATT gets a disconnection. */
    public synchronized void dropConnection() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
            gatt = null;
        }
    }

    /**
     * Forwards the shadow's callbacks to the app's callback on the radio thread, and answers each
     * written frame with a notification.
     */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            RADIO.execute(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            RADIO.execute(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            RADIO.execute(() -> app.onReadRemoteRssi(gatt, rssi, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] answer = answer(characteristic.getValue().clone());
            RADIO.execute(() -> {
                app.onCharacteristicWrite(gatt, characteristic, status);
                if (answer != null) {
                    notifier.setValue(answer);
                    app.onCharacteristicChanged(gatt, notifier);
                }
            });
        }
    }

    /**
     * Reads a frame by its tail, which is the same in every form: control, mode, weight, speed,
     * two bytes (angle, or brake and gear), suffix, "AE". The unit byte follows "AS".
     */
    private synchronized byte[] answer(byte[] f) {
        lastFrame = new String(f, StandardCharsets.ISO_8859_1);
        int n = f.length;
        if (n < 12 || f[0] != 'A' || f[1] != 'S' || f[n - 2] != 'A' || f[n - 1] != 'E') {
            return null;
        }
        ride();
        int unit = f[2];
        char suffix = (char) f[n - 3];
        control = f[n - 9] & 0xFF;
        if (f[n - 8] != 'Q') {
            mode = f[n - 8] & 0xFF;
        }
        // Frames to the blink unit carry the light in the weight slot (B2), the others the
        // rider's weight, where 1 asks for nothing.
        int weightByte = f[n - 7] & 0xFF;
        LightMode lightMode = LightMode.fromInt(weightByte);
        if (unit != '1' && unit != '2' && lightMode != null && lightMode != LightMode.NORMAL) {
            light = weightByte;
        } else if ((unit == '1' || unit == '2') && weightByte != 1) {
            weight = weightByte;
        }
        if (suffix == 'R' || control == 'R') {
            // A brake value stops the skate.
            speed = f[n - 5] != 0 && suffix == 'R' ? 0 : f[n - 6] & 0xFF;
        }
        switch (suffix) {
            case 'V':
                return frame('V', modelLetter, modelNumber);
            case 'C':
                mileage = 0;
                mileageReset = false;
                // Answers with the cleared mileage, as for M.
            case 'M':
                int units = mileageReset ? 0xffff : Math.min(0xfffe, (int) (mileage / 100));
                return frame('M', units, units >> 8);
            case 'P':
            case 'R':
                return telemetry(unit);
            default:
                return null;
        }
    }

    private byte[] telemetry(int unit) {
        int rpm = getRpm();
        float volts = 20 + battery / 20;
        int temp = 25;
        if (unit == '1') {
            boolean r5 = modelLetter == 'R' && (modelNumber == 1 || modelNumber == 2);
            return frame('1', (int) (volts * (r5 ? 5 : 10)), rpm / 10, (int) battery, temp + 50, rpm, rpm >> 8,
                    0, 0, 0, control, mode, weight);
        } else if (unit == '2') {
            return frame('2', (int) (volts * 10), rpm / 10, (int) battery, temp + 50, rpm, rpm >> 8,
                    control, mode, weight);
        }
        return frame('3', (int) (volts * 5), rpm / 20, (int) battery, temp, rpm, rpm >> 8,
                0, 0, 0, light == 'N' ? 0 : 1, mode, light);
    }

    /** "SS", the low byte of each value, "SE". */
    private static byte[] frame(int... body) {
        byte[] bytes = new byte[body.length + 4];
        bytes[0] = 'S';
        bytes[1] = 'S';
        for (int i = 0; i < body.length; i++) {
            bytes[i + 2] = (byte) body[i];
        }
        bytes[bytes.length - 2] = 'S';
        bytes[bytes.length - 1] = 'E';
        return bytes;
    }

    /** Riding since the last frame adds distance and drains the battery. */
    private void ride() {
        long now = SystemClock.elapsedRealtime();
        float meters = (float) (getRpm() * METERS_PER_RPM_SECOND * (now - lastRideTime) / 1000.0);
        lastRideTime = now;
        mileage += meters;
        battery = Math.max(0, battery - meters / METERS_PER_PERCENT);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public synchronized boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    public synchronized SkateMode getMode() {
        return SkateMode.fromInt(mode);
    }

    public synchronized LightMode getLight() {
        return LightMode.fromInt(light);
    }

    /** The speed byte the last remote frame asked for, or that setSpeed gave. */
    public synchronized int getSpeed() {
        return speed;
    }

    public synchronized int getRpm() {
        return battery > 0 ? speed * RPM_PER_SPEED : 0;
    }

    /** The rider rides at this speed byte (RPM is ten times it). */
    public synchronized void setSpeed(int speed) {
        ride();
        this.speed = speed;
    }

    public synchronized int getBattery() {
        return (int) battery;
    }

    /** Meters on the odometer. */
    public synchronized float getMileage() {
        return mileage;
    }

    public synchronized void setMileage(float meters) {
        mileage = meters;
    }

    /** The odometer was reset on the skate: M frames report 0xffff until a C frame clears it. */
    public synchronized void resetMileage() {
        mileage = 0;
        mileageReset = true;
    }

    /** The last frame written by the app, one char per byte. */
    public synchronized String getLastFrame() {
        return lastFrame;
    }
}
