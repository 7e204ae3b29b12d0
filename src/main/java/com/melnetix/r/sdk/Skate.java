/*
 * Manages one Bluetooth LE connection to a skate and exchanges short, framed, byte-per-character
 * packets with it. connect() starts the link, and the callback chain then runs in order: on
 * connect it discovers services after 50 ms on a single-thread GATT executor; it then reports
 * CONNECTED, enables notifications on one characteristic and, 1000 ms later, starts a Timer
 * heartbeat. The heartbeat and the movement setters build command packets with assemblePacket and
 * queue them through send, to the master first and then to the slave after QUERY_INTERVAL. Each
 * notification passes through receive and processPacket, which store the parsed telemetry by the
 * packet's third byte; packetReset then returns the pending command fields to their defaults.
 * Status changes and data arrivals are posted to the SkateStateListener on the main looper, and
 * the getters derive speed, capacity estimates and a text report from the stored values.
 */
package com.melnetix.r.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each instance serves one device, but isInsert, blinkSLight, isRepairing and the two intervals
 * are static and so are shared by every instance.
 */
public class Skate {

    /**
     * Values held in status and passed as the old and new arguments to onSkateStatusChanged;
     * connect() only acts while the value is STATUS_DISCONNECTED.
     */
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_DISCONNECTING = 2;
    public static final int STATUS_CONNECTED = 3;

    private static final String TAG = "Skate";

    /**
     * Looked up in onServicesDiscovered; the one characteristic found there is used both as the
     * notification source and as the write target in send.
     */
    private static final UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * Multipliers on raw RPM: 1000 RPM gives 6.866 mph, 11.049 km/h or 3.07 m/s.
     */
    private static final double RPM_TO_MPH = 0.006866;
    private static final double RPM_TO_KPH = 0.011049;
    private static final double RPM_TO_MPS = 0.003070;

    /**
     * Inbound notifications are parsed only when their text starts with "SS" and ends with "SE";
     * every outbound packet is wrapped in "AS" ... "AE".
     */
    private static final String INBOUND_PACKET_HEADER = "SS";
    private static final String INBOUND_PACKET_FOOTER = "SE";
    private static final String OUTBOUND_PACKET_HEADER = "AS";
    private static final String OUTBOUND_PACKET_FOOTER = "AE";
    /**
     * These single-character suffixes sit just before the outbound footer. Packet 0 carries "V"
     * and packet 1 carries "M", later packets carry "P" or "R", and "C" replaces the suffix while
     * isClear is set; inbound frames whose third byte is 'M' or 'V' are parsed as mileage or model
     * replies.
     */
    private static final String RESERVED_PADDING_BYTES = "P";
    private static final String REMOTE_CONTROLLER_BYTES = "R";
    private static final String FIRST_MILEAGE_BYTES = "M";//mileage
    private static final String MODEL_BYTES = "V";//model
    private static final String CLEAR_MILEAGE_BYTES = "C";//clear


    /**
     * Delay in ms between the master and the slave packet of one round. The first heartbeat period
     * is QUERY_INTERVAL * 2 = 1000 ms, setControl with a non-REMOTE control gives
     * setHeartbeatInterval(1000), whose period is 2000 ms, and REMOTE gives 300 * 2 = 600 ms.
     */
    private static long QUERY_INTERVAL = 500;
    private static long REMOTE_INTERVAL = 300;
    /**
     * Becomes true when a mileage frame is parsed, and tansIsInsert flips it.
     */
    private static Boolean isInsert = false;


    /**
     * In B2 packets this light value is sent in the weight slot; packetReset sets it back to
     * NORMAL once the weight byte reported by the device equals it.
     */
    private static LightMode blinkSLight = LightMode.NORMAL;
    /**
     * Becomes true when a blink frame carries 'P' at byte 10; this class only ever sets it to
     * true.
     */
    public static boolean isRepairing = false;
    /**
     * Serializes GATT work: service discovery, notification setup and every write. disconnect()
     * and setControl shut it down and drop queued tasks; connect() and setControl create a
     * replacement.
     */
    private ExecutorService gattQueue;
    /**
     * Mode last reported in a blink frame; packetReset compares nextMode with it and with the
     * master and slave modes.
     */
    private SkateMode blinkMode;
    private SkateControl masterSkateControl;
    private SkateControl slaveSkateControl;
    private SkateMode masterSkateMode;
    private SkateMode slaveSkateMode;
    private float masterVoltage;
    private float slaveVoltage;
    private float masterDrain;
    private float slaveDrain;
    private int masterBatteryCapacity;
    private int slaveBatteryCapacity;
    private int masterBatteryTemp;
    private int slaveBatteryTemp;
    /**
     * Stored as the raw byte, without the -50 offset applied to the master and slave temperatures.
     */
    private int blinkBatteryTemp;
    private float mileage;

    private int masterRPM;
    private int slaveRPM;
    private int blinkRPM;
    /**
     * Written by both blink frames (one byte) and master frames (three bytes), so it holds
     * whichever frame arrived last.
     */
    private int faults;
    private int blinkDirectionState;
    private int blinkLedState;
    private int weight;
    private int weightSlave;
    private float blinkVoltage;
    private float blinkDrain;
    private int blinkBatteryCapacity;


    private int status = STATUS_DISCONNECTED;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    /**
     * Stays null until the first heartbeat is scheduled 1000 ms after service discovery, and
     * setHeartbeatInterval does nothing while it is null.
     */
    private HeartbeatTask heartbeatTask;
    /**
     * Assigned on the GATT executor after discovery; send and the heartbeat do nothing while it is
     * null, and a disconnect sets it back to null.
     */
    private BluetoothGattCharacteristic characteristic;
    private SkateStateListener stateListener;
    private Handler handler;
    private Timer heartbeatTimer;
    private int mRssi;//信号值
    /**
     * elapsedRealtime of the latest write. receive subtracts it, so _lastResponseTime is the time
     * since the most recent write to either skate, not necessarily the write that a given reply
     * answers.
     */
    private long _lastSentTime = 0;
    /**
     * Results of the latest setValue and writeCharacteristic calls; the code here stores and logs
     * them but does not branch on them.
     */
    private Boolean writeSucceed = false;
    private Boolean setValueSucceed = false;
    private boolean isClear = false;

    private long _lastResponseTime = 0;
    /**
     * -1 until setMovement(int) first runs; its delayed send is skipped while the value is still
     * -1.
     */
    private int nextRemoteSpeed = -1;
    private long discoveryPause = 0;
    private long discoveryPauseStart = 0;
    /**
     * Incremented once per write on the GATT executor. assemblePacket reads it when building, so
     * packet 0 asks for the model and packet 1 asks for mileage; setOutboundCount can reset it to
     * ask again.
     */
    private int outboundCount = 0;
    private int inboundCount = 0;
    /**
     * Raw text of the latest packets, kept only for getReport.
     */
    private String lastInboundMasterPacket = "";
    private String lastOutboundMasterPacket = "";
    private String lastInboundSlavePacket = "";
    private String lastOutboundSlavePacket = "";

    /**
     * Empty until a model frame arrives; it is then the character at byte 3 followed by the
     * decimal value of byte 4, for example 'R' and 1 give "R1". It selects the master voltage
     * scale and the B1/B2 packet layouts.
     */
    private String model = "";

    /**
     * Pending command values read by the heartbeat and the movement methods; packetReset restores
     * their defaults after every received frame.
     */
    private SkateControl nextControl;
    private SkateMode nextMode;
    private int nextWeight;
    private int nextSpeed;
    private int nextAngle;
    private int nextBrake;
    /**
     * Holds a space until the first blink frame sets it from byte 10.
     */
    private char rePairing = ' ';


    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {


        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            Log.e("onConnectionStateChange", "status = " + String.valueOf(status));
            // Anything other than a successful connection lands here. A real disconnect closes the
            // gatt and clears state, while any other state only sets status to DISCONNECTED and
            // leaves gatt and the heartbeat in place.
            if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.e("onConnectionStateChange", "status = " + String.valueOf(status));
                    Log.e("onConnectionStateChange", "newState = " + String.valueOf(newState));
                    Log.e("onConnectionStateChange", "BluetoothProfile.STATE_DISCONNECTED");
                    // With a stored gatt, disconnect() runs first (DISCONNECTING, heartbeat
                    // cancelled, executor shut down, gatt.disconnect()) before close; a connect
                    // that failed before success never stored a gatt, so the callback's own object
                    // is closed instead.
                    if (Skate.this.gatt != null) {
                        disconnect();
                        Skate.this.gatt.close();
                    } else {
                        gatt.close();
                    }
                    // With both fields null, send, the heartbeat and getRssiVal do nothing until a
                    // later connect succeeds.
                    Skate.this.gatt = null;
                    Skate.this.characteristic = null;

                    if (heartbeatTask != null) {
                        heartbeatTask.cancel();
                    }

                    // For status code 133 the listener is not told, but the direct assignment
                    // below still makes status DISCONNECTED, so a later connect() is accepted.
                    if (status != 133) {
                        changeStatus(STATUS_DISCONNECTED);
                    }
                    // The direct assignment ensures DISCONNECTED even when disconnect() above had
                    // just moved status to DISCONNECTING.
                    Skate.this.status = STATUS_DISCONNECTED;

                } else {
                    Log.w("Skate_status", "unhandled gatt state change: status=" + status + ", newState=" + newState + " (status set to DISCONNECTED)");
                    // The listener hears DISCONNECTED here although gatt, characteristic and the
                    // heartbeat are left as they were.
                    changeStatus(STATUS_DISCONNECTED);

                }
            } else {
                // The gatt is stored only on a successful connection. If the executor is already
                // shut down, discovery is never started and status stays CONNECTING.
                Skate.this.gatt = gatt;
                if ((gattQueue != null) && (!gattQueue.isTerminated()) && (!gattQueue.isShutdown())) {
                    gattQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Service discovery runs on the gatt worker 50 ms after the connect
                            // callback. discoveryPause records how long that pause really took.
                            discoveryPauseStart = SystemClock.elapsedRealtime();
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            discoveryPause = SystemClock.elapsedRealtime() - discoveryPauseStart;
                            // Checked again because a disconnect during the 50 ms pause sets gatt
                            // to null.
                            if (Skate.this.gatt != null) {
                                Skate.this.gatt.discoverServices();
                            }
                        }
                    });
                }

            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            Log.e("onServicesDiscovered", String.valueOf(status));
            // On a failed discovery nothing is done and status remains CONNECTING.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // CONNECTED is reported before the queued task sets characteristic; until that
                // task runs, send and the heartbeat skip their work.
                changeStatus(STATUS_CONNECTED);

                if ((gattQueue != null) && (!gattQueue.isTerminated()) && (!gattQueue.isShutdown())) {
                    gattQueue.submit(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothGattService service = gatt.getService(UUID_SERVICE);
                            characteristic = service.getCharacteristic(UUID_NOTIFY);
                            // Turns on local delivery of changes on this characteristic to
                            // onCharacteristicChanged.
                            gatt.setCharacteristicNotification(characteristic, true);
                        }
                    });


                    // The 1000 ms delay lets the queued notification setup run first. Each
                    // successful discovery schedules a new task on the same Timer, and the
                    // previous task was cancelled when the link dropped.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            heartbeatTask = new HeartbeatTask();
                            Log.i("howee", "heartbeatTask_start");
                            heartbeatTimer.scheduleAtFixedRate(heartbeatTask, 0L, QUERY_INTERVAL * 2);
                        }
                    }, 1000);

                }
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.w("onCharacteristicChanged", "=========已收到数据" + characteristic.getValue());
            // Each notification is parsed first; an RSSI read is then requested, and its value
            // arrives later in onReadRemoteRssi.
            receive(characteristic.getValue());
            getRssiVal();
        }


        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            //信号强度返回就回调这里
            mRssi = rssi;
        }
    };


    /**
     * The executor is created last. In a new object nextMode, blinkMode and the skate modes are
     * all null, so the equality test in packetReset holds and nextMode starts as SkateMode.QUERY,
     * with nextControl QUERY and nextWeight 1.
     */
    public Skate(BluetoothDevice device) {
        this.device = device;
        handler = new Handler(Looper.getMainLooper());
        heartbeatTimer = new Timer("skate_heartbeat");
        packetReset();
        gattQueue = Executors.newSingleThreadExecutor();
    }


    public SkateStateListener getStateListener() {
        return stateListener;
    }

    public void setSkateStateListener(SkateStateListener stateListener) {
        this.stateListener = stateListener;
    }


    public String getAddress() {
        return device.getAddress();
    }


    public String getName() {
        return device.getName();
    }

    /**
     * Returns only whether the read request was started; the value arrives asynchronously and is
     * read through getRssi.
     */
    public boolean getRssiVal() {
        if (null == gatt) {
            return false;
        }
        return gatt.readRemoteRssi();
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * Calls in any other status are ignored. A leftover gatt is closed and scanning is stopped
     * before a direct, non-auto connection; the returned gatt is not kept, because gattCallback
     * stores it only once the connection succeeds.
     */
    public void connect(Context context) {
        if (status == STATUS_DISCONNECTED) {
            if (gatt != null) {
                gatt.close();
            }
            changeStatus(STATUS_CONNECTING);
            if (gattQueue.isShutdown()) {
                gattQueue = Executors.newSingleThreadExecutor();
            }
            SkateScanner.get().stopScan();
            device.connectGatt(context, false, gattCallback);
        }
    }


    /**
     * Does nothing when no gatt is held, and status is left unchanged in that case. The final
     * DISCONNECTED comes from onConnectionStateChange.
     */
    public void disconnect() {
        Log.w(TAG, "disconnect");
        if (gatt != null) {
            changeStatus(STATUS_DISCONNECTING);
            if (heartbeatTask != null) {
                heartbeatTask.cancel();
            }

            // shutdownNow drops queued writes. connect() and setControl with a different control
            // create a new executor.
            if (!gattQueue.isShutdown()) {
                gattQueue.shutdownNow();
            }
            gatt.disconnect();
        }
    }


    public boolean isConnected() {
        return status == STATUS_CONNECTED;
    }


    /**
     * status changes at once on the calling thread, while the listener is called later on the main
     * looper with the old and new values.
     */
    private void changeStatus(int newStatus) {
        int oldStatus = status;
        status = newStatus;
        Log.i("Skate_status", oldStatus + "->" + newStatus + (stateListener != null ? " (notified)" : ""));

        if (stateListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stateListener.onSkateStatusChanged(oldStatus, newStatus);
                }
            });
        }
    }


    public int getStatus() {
        return status;
    }


    /**
     * Payloads built while the executor is shut down are dropped silently, and outboundCount and
     * _lastSentTime change only when a write is actually attempted.
     */
    private void send(final String payload) {

        if ((gattQueue != null) && (!gattQueue.isTerminated()) && (!gattQueue.isShutdown())) {
            gattQueue.execute(new Runnable() {
                @Override
                public void run() {
                    if (gatt != null && characteristic != null) {
                        // Each char becomes one byte by keeping its low 8 bits, so chars 0 to 255
                        // map to their code; for example (char) 200 is written as 0xC8.
                        byte[] byteArray = new byte[payload.length()];
                        for (int i = 0; i < payload.length(); i++) {
                            byteArray[i] = (byte) payload.charAt(i);
                        }
                        setValueSucceed = characteristic.setValue(byteArray);
                        Log.e("setValueSucceed", String.valueOf(setValueSucceed));
                        writeSucceed = gatt.writeCharacteristic(characteristic);

                        outboundCount++;
                        _lastSentTime = SystemClock.elapsedRealtime();

                    }
                }
            });
        }


    }


    private String assemblePacket(SkateID skateId, SkateControl control, SkateMode mode, int weight, int speed, int angle) {
        String returnValue;
        String suffix;
        // The first two packets of a connection keep the full layout but carry the model and
        // mileage request suffixes.
        if (outboundCount == 0) {
            suffix = MODEL_BYTES;
            returnValue = OUTBOUND_PACKET_HEADER + (char) skateId.value + (char) control.value + (char) mode.value + (char) weight + (char) speed + (char) (byte) (angle & 0xff)
                    + (char) (byte) (angle >> 8 & 0xff) + suffix + OUTBOUND_PACKET_FOOTER;
            if (skateId == SkateID.MASTER) {
                lastOutboundMasterPacket = returnValue;
            } else {
                lastOutboundSlavePacket = returnValue;
            }
        } else if (outboundCount == 1) {
            suffix = FIRST_MILEAGE_BYTES;
            returnValue = OUTBOUND_PACKET_HEADER + (char) skateId.value + (char) control.value + (char) mode.value + (char) weight + (char) speed + (char) (byte) (angle & 0xff)
                    + (char) (byte) (angle >> 8 & 0xff) + suffix + OUTBOUND_PACKET_FOOTER;
            if (skateId == SkateID.MASTER) {
                lastOutboundMasterPacket = returnValue;
            } else {
                lastOutboundSlavePacket = returnValue;
            }
        } else if ("B1".equals(model) || "B2".equals(model)) {
            Log.e("B1", "model");
            if ("B1".equals(model)) {
                suffix = RESERVED_PADDING_BYTES;
                returnValue = OUTBOUND_PACKET_HEADER + "3" + (char) control.value + (char) mode.value + (char) weight + "000" + (suffix) + OUTBOUND_PACKET_FOOTER;
            } else {
                suffix = RESERVED_PADDING_BYTES;
                // B2 puts the light value where B1 puts the weight.
                returnValue = OUTBOUND_PACKET_HEADER + "3" + (char) control.value + (char) mode.value + (char) blinkSLight.value + "000" + (suffix) + OUTBOUND_PACKET_FOOTER;
                Log.w("*** sending", OUTBOUND_PACKET_HEADER + blinkSLight.value);
            }
        } else {
            suffix = RESERVED_PADDING_BYTES;

            returnValue = OUTBOUND_PACKET_HEADER + (char) skateId.value + (char) control.value + (char) mode.value + (char) (weight) + (char) speed + (char) (byte)
                    angle + (char) (byte) (angle >> 8) + suffix + OUTBOUND_PACKET_FOOTER;
            if (skateId == SkateID.MASTER) {
                lastOutboundMasterPacket = returnValue;
            } else {
                lastOutboundSlavePacket = returnValue;
            }

        }
        // The log prints numbers rather than the actual bytes, so for B1/B2 it does not match the
        // packet that is sent.
        Log.w("*** sending", OUTBOUND_PACKET_HEADER + ((char) skateId.value) + " | " + ((char) control.value) + " | " + ((char) mode.value) + " | " + (weight) + " | " + (speed) + " | " + (angle) + " | " + (suffix) + " | " + OUTBOUND_PACKET_FOOTER);
        return returnValue;
    }

    /**
     * Applies only to the seven-argument assemblePacket, where it forces the 'C' suffix;
     * packetReset clears it after every received frame.
     */
    public void setClear(boolean isClear) {
        this.isClear = isClear;
    }

    /**
     * Same framing as the angle variant, but brake and gear take one byte each, so values above
     * 255 lose their high bits in send; for example brake 100 is sent as the byte 100.
     */
    private String assemblePacket(SkateID skateId, SkateControl control, SkateMode mode, int weight, int speed, int brake, int gear) {
        String returnValue;
        String suffix;
        if (outboundCount == 0) {
            suffix = MODEL_BYTES;
            returnValue = OUTBOUND_PACKET_HEADER + (char) skateId.value + (char) control.value + (char) mode.value + (char) weight + (char) speed + (char) brake + (char) gear
                    + suffix + OUTBOUND_PACKET_FOOTER;

        } else if (outboundCount == 1) {
            suffix = FIRST_MILEAGE_BYTES;
            returnValue = OUTBOUND_PACKET_HEADER + (char) skateId.value + (char) control.value + (char) mode.value + (char) weight + (char) speed + (char) brake + (char) gear
                    + suffix + OUTBOUND_PACKET_FOOTER;

        } else if (("B1".equals(model)) || ("B2".equals(model))) {
            suffix = REMOTE_CONTROLLER_BYTES;
            // For B1/B2 the BLINK id is sent whatever skateId is passed, with speed, brake and
            // gear replaced by three ASCII '0' characters.
            returnValue = OUTBOUND_PACKET_HEADER + (char) SkateID.BLINK.value + (char) control.value + (char) mode.value + (char) weight + "000" + (suffix) + OUTBOUND_PACKET_FOOTER;

        } else {
            suffix = REMOTE_CONTROLLER_BYTES;

            returnValue = OUTBOUND_PACKET_HEADER + (char) skateId.value + (char) control.value + (char) mode.value + (char) (weight) + (char) speed +
                    (char) brake + (char) gear + suffix + OUTBOUND_PACKET_FOOTER;

        }
        // isClear overrides every earlier branch, including the model and mileage requests, and
        // always uses the full layout.
        if (isClear) {
            suffix = CLEAR_MILEAGE_BYTES;
            returnValue = OUTBOUND_PACKET_HEADER + (char) skateId.value + (char) control.value + (char) mode.value + (char) weight + (char) speed + (char) brake + (char) gear
                    + suffix + OUTBOUND_PACKET_FOOTER;
        }
        // Unlike the angle variant, every branch here records the packet for getReport.
        if (skateId == SkateID.MASTER) {
            lastOutboundMasterPacket = returnValue;
        } else {
            lastOutboundSlavePacket = returnValue;
        }

        Log.w("*** sending", OUTBOUND_PACKET_HEADER + (char) skateId.value + " | " + (char) control.value + " | " +
                (char) mode.value + " | " + weight + " | " + speed + " | " + (brake) + " | " + gear + " | " + suffix + " | " + OUTBOUND_PACKET_FOOTER);
        return returnValue;
    }


    /**
     * Order matters: the frame is parsed, the delay since the last write is measured, and only
     * then are pending values reset. Setter values therefore reach the device only if a packet is
     * assembled before the next frame arrives.
     */
    private void receive(byte[] packet) {
        processPacket(packet);
        _lastResponseTime = SystemClock.elapsedRealtime() - _lastSentTime;
        Log.w(TAG, "*** received *** (" + _lastResponseTime + "ms)");
        packetReset();
        if (stateListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stateListener.onSkateDataReceived();
                }
            });
        }
    }


    // Setters

    public void setControl(SkateControl control) {
        // Read-only controls are ignored. A different control shuts down the executor, dropping
        // queued writes, and starts a new one; the same control keeps the existing queue.
        if (!control.readonly) {
            if (nextControl != control) {
                // Drop the pending GATT queue
                if (!gattQueue.isShutdown()) {
                    gattQueue.shutdownNow();
                }
                gattQueue = Executors.newSingleThreadExecutor();
            }
            this.nextControl = control;

            // Through setHeartbeatInterval this gives a period of 600 ms for REMOTE and 2000 ms
            // for any other control.
            if (nextControl == SkateControl.REMOTE) {
                setHeartbeatInterval(REMOTE_INTERVAL);
            } else {
                setHeartbeatInterval(QUERY_INTERVAL * 2);

            }
        }

    }


    /**
     * Kept only until the next received frame; packetReset keeps it only if it differs from QUERY
     * and from every mode last reported.
     */
    public void setMode(SkateMode mode) {
        this.nextMode = mode;
    }


    /**
     * Reset to 1 by packetReset after each received frame.
     */
    public void setWeight(int weight) {
        this.nextWeight = weight;
    }

    public void setSpeed(int speed) {
        this.nextSpeed = speed;
    }


    /**
     * Static, so it is shared by all instances; it is sent only in B2 packets and stays until the
     * device reports it back.
     */
    public void setBlinkSLight(LightMode lightMode) {
        blinkSLight = lightMode;
    }


    public void setAngle(int angle) {
        this.nextAngle = angle;
    }

    /**
     * Acts only when speed or angle changed. After 100 ms the master packet is sent, and after
     * QUERY_INTERVAL more the slave packet, unless the master last reported REMOTE. The runnables
     * read the fields when they run, so later setter calls or a packetReset in between change what
     * is sent.
     */
    public void setMovement(int speed, int angle) {
        if ((nextSpeed != speed) || (nextAngle != angle)) {
            nextSpeed = speed;
            nextAngle = angle;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    send(assemblePacket(SkateID.MASTER, nextControl, nextMode, nextWeight, nextSpeed, nextAngle));
                    Log.w("postDelayed", "1111111111111");
                    if (masterSkateControl != SkateControl.REMOTE) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                send(assemblePacket(SkateID.SLAVE, nextControl, nextMode, nextWeight, nextSpeed, nextAngle));
                                Log.w("postDelayed", "2222222222");
                            }
                        }, QUERY_INTERVAL);
                    }
                }
            }, 100);
        }
    }

    /**
     * The sign picks the bytes: a positive value is the speed with brake 0, a negative value gives
     * speed 0 and brake 100, and zero gives both 0; for example -5 sends speed 0 and brake 100.
     * Control is always QUERY and gear is 0.
     */
    public void setMovement(int speed) {
        if (speed > 0) {
            nextRemoteSpeed = speed;
            nextBrake = 0;
        } else if (speed < 0) {
            nextRemoteSpeed = 0;
            nextBrake = 100;
        } else {
            nextRemoteSpeed = 0;
            nextBrake = 0;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (nextRemoteSpeed != -1) {
                    send(assemblePacket(SkateID.MASTER, SkateControl.QUERY, nextMode, nextWeight, nextRemoteSpeed, nextBrake, 0));
                    // Here the slave packet is skipped only when the master last reported GO,
                    // unlike the REMOTE check in the other movement methods.
                    if (masterSkateControl != SkateControl.GO) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                send(assemblePacket(SkateID.SLAVE, SkateControl.QUERY, nextMode, nextWeight, nextRemoteSpeed, nextBrake, 0));
                                Log.w("postDelayed", "2222222222");
                            }
                        }, QUERY_INTERVAL);
                    }
                }
            }
        }, 100);
    }

    /**
     * The angle value goes into the brake byte and the speed byte is 0; the master packet follows
     * after 50 ms and the slave packet after QUERY_INTERVAL more, unless the master reported
     * REMOTE.
     */
    public void setBLinkMovement(int speed, int angle) {
        nextRemoteSpeed = 0;
        nextBrake = angle;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                send(assemblePacket(SkateID.MASTER, SkateControl.QUERY, nextMode, nextWeight, nextRemoteSpeed, nextBrake, 0));
                if (masterSkateControl != SkateControl.REMOTE) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            send(assemblePacket(SkateID.SLAVE, SkateControl.QUERY, nextMode, nextWeight, nextRemoteSpeed, nextBrake, 0));
                            Log.w("postDelayed", "2222222222");
                        }
                    }, QUERY_INTERVAL);
                }
            }
        }, 50);
    }


    /**
     * Runs after each received frame and in the constructor. REMOTE is kept, while every other
     * control, including GO and REMOTE_CONTROLLER, falls back to QUERY.
     */
    private void packetReset() {
        if (nextControl == SkateControl.REMOTE) {
            nextControl = SkateControl.REMOTE;
        } else {

            nextControl = SkateControl.QUERY;

        }
        isClear = false;
        // The light request stays pending until the device reports the same value as its weight
        // byte.
        if (blinkSLight == LightMode.NORMAL || blinkSLight == LightMode.fromInt(weight)) {
            blinkSLight = LightMode.NORMAL;
        }
        // A requested mode is cleared once the device reports it, so it is re-sent with every
        // packet until it is confirmed.
        if (nextMode == SkateMode.QUERY || nextMode == blinkMode || nextMode == slaveSkateMode || nextMode == masterSkateMode) {
            this.nextMode = SkateMode.QUERY;
        }
        nextWeight = 1;
        nextSpeed = 0;
        nextAngle = 0;
    }

    /**
     * Does nothing until heartbeatTask exists, which happens only after services are discovered
     * plus 1000 ms. The period is interval * 2 and the first run is immediate.
     */
    public void setHeartbeatInterval(long interval) {
        if (heartbeatTask == null) {
            return;
        }
        // Cancelling only stops the old task's future runs on the shared Timer, and the new task
        // runs once at once.
        heartbeatTask.cancel();
        heartbeatTask = new HeartbeatTask();
        heartbeatTimer.scheduleAtFixedRate(heartbeatTask, 0L, interval * 2);
    }


    /**
     * Setting 0 makes the next two packets ask for the model and then the mileage again.
     */
    public void setOutboundCount(int outboundCount) {
        this.outboundCount = outboundCount;
    }

    public boolean getisRepairing() {
        return isRepairing;
    }

    /**
     * Decoding uses the platform default charset only for the frame check; the fields come from
     * the raw bytes. Dispatch is on byte 2, with minimum lengths of 17 for blink and master, 14
     * for slave and 7 for mileage and model. Frames with valid markers but an unknown id are still
     * counted.
     */
    private void processPacket(byte[] packet) {
        String packetStr = new String(packet);
        if (packetStr.startsWith(INBOUND_PACKET_HEADER) && packetStr.endsWith(INBOUND_PACKET_FOOTER)) {
            if (packet[2] == SkateID.BLINK.value && packet.length >= 17) {
                // Blink voltage and drain are the byte divided by 5, for example 210 becomes 42.0.
                blinkVoltage = (packet[3] & 0xFF) / 5F;
                blinkDrain = (packet[4] & 0xFF) / 5F;
                blinkBatteryCapacity = packet[5] & 0xFF;
                blinkBatteryTemp = packet[6] & 0xFF;
                // RPM is little-endian over bytes 7 and 8, for example 0x10 and 0x02 give 0x0210 =
                // 528.
                blinkRPM = ((packet[8] & 0xFF) << 8) + (packet[7] & 0xff);
                faults = packet[9] & 0xFF;
                rePairing = (char) (packet[10] & 0xFF);
                blinkDirectionState = packet[11] & 0xFF;
                blinkLedState = packet[12] & 0xFF;
                blinkMode = SkateMode.fromInt(packet[13] & 0xFF);
                weight = packet[14] & 0xFF;
                if (String.valueOf(rePairing).equals("P")) {
                    isRepairing = true;
                }


                Log.w("*** received", String.valueOf((char) packet[0]) + String.valueOf((char) packet[1]) + String.valueOf((char) packet[2]) + " | " + String.valueOf(blinkVoltage) + " | " + String.valueOf(blinkDrain) + " | " + String.valueOf(blinkBatteryCapacity) + " | " + String.valueOf(blinkBatteryTemp) + " | " + String.valueOf(blinkRPM) + " | " + String.valueOf(faults) + " | " + String.valueOf(rePairing) + "|" + String.valueOf(blinkDirectionState) + " | " + String.valueOf(blinkLedState) + " | " + blinkMode + " | " + String.valueOf(weight) + " | " + String.valueOf((char) packet[15]) + String.valueOf((char) packet[16]));

            } else if (packet[2] == SkateID.MASTER.value && packet.length >= 17) {
                // The voltage divisor depends on the model: 10 when no model is known yet and 5
                // for R1/R2, so byte 180 gives 18.0 or 36.0. For any other model masterVoltage
                // keeps its previous value.
                if (model.equals("")) {
                    masterVoltage = (packet[3] & 0xFF) / 10F;

                } else if ("R1".equals(model) || "R2".equals(model)) {
                    masterVoltage = (packet[3] & 0xFF) / 5F;
                }
                masterDrain = (packet[4] & 0xFF) / 10F;
                masterBatteryCapacity = packet[5] & 0xFF;
                // Temperature is offset by 50, so byte 75 gives 25.
                masterBatteryTemp = (packet[6] & 0xFF) - 50;
                masterRPM = ((packet[8] & 0xFF) << 8) + (packet[7] & 0xff);
                // Faults are a 24-bit little-endian value from bytes 9, 10 and 11, so bytes 0x2B,
                // 0x1A and 0x00 give 0x1A2B.
                faults = ((packet[11] & 0xFF) << 16) + ((packet[10] & 0xFF) << 8) + (packet[9] & 0xFF);
                masterSkateControl = SkateControl.fromInt(packet[12] & 0xFF);
                masterSkateMode = SkateMode.fromInt(packet[13] & 0xFF);
                weight = packet[14] & 0xFF;
                lastInboundMasterPacket = new String(packet);

                Log.w("*** received", String.valueOf((char) packet[0]) + String.valueOf((char) packet[1]) + String.valueOf((char) packet[2]) + " | " + String.valueOf(masterVoltage) + " | " + String.valueOf(masterDrain) + " | " + String.valueOf(masterBatteryCapacity) + " | " + String.valueOf(masterBatteryTemp) + " | " + String.valueOf(masterRPM) + " | " + String.valueOf(faults) + " | " + masterSkateControl + " | " + masterSkateMode + " | " + String.valueOf(weight) + " | " + String.valueOf((char) packet[15]) + String.valueOf((char) packet[16]));

            } else if (packet[2] == SkateID.SLAVE.value && packet.length >= 14) {
                // Slave frames are shorter: control, mode and weight sit at bytes 9 to 11 and the
                // footer at bytes 12 and 13.
                slaveVoltage = (packet[3] & 0xFF) / 10F;
                slaveDrain = (packet[4] & 0xFF) / 10F;
                slaveBatteryCapacity = packet[5] & 0xFF;
                slaveBatteryTemp = (packet[6] & 0xFF) - 50;
                slaveRPM = ((packet[8] & 0xFF) << 8) + (packet[7] & 0xff);
                slaveSkateControl = SkateControl.fromInt(packet[9] & 0xFF);
                slaveSkateMode = SkateMode.fromInt(packet[10] & 0xFF);
                weightSlave = packet[11] & 0xFF;
                lastInboundSlavePacket = new String(packet);

                Log.w("*** received", String.valueOf((char) packet[0]) + String.valueOf((char) packet[1]) + String.valueOf((char) packet[2]) + " | " + String.valueOf(slaveVoltage) + " | " + String.valueOf(slaveDrain) + " | " + String.valueOf(slaveBatteryCapacity) + " | " + String.valueOf(slaveBatteryTemp) + " | " + String.valueOf(slaveRPM) + " | " + slaveSkateControl + " | " + slaveSkateMode + " | " + String.valueOf(weightSlave) + " | " + String.valueOf((char) packet[12]) + String.valueOf((char) packet[13]));

            } else if (packet[2] == (byte) FIRST_MILEAGE_BYTES.charAt(0) && packet.length >= 7) {

                // Mileage is a little-endian 16-bit value times 100, for example 0x2C and 0x01
                // give 300 and so 30000. 100 * 0xFFFF = 6553500 is below 2^24, so the float
                // comparison below is exact.
                mileage = 100 * (float) (((packet[4] & 0xFF) << 8) + (packet[3] & 0xff));
                // 0xffff means the mileage was reset, so request a clear
                if (mileage == 100f * 0xffff) {
                    mileage = 0;
                    setClear(true);
                }
                // The static flag is set for every instance, and the listener's onMileageFinish is
                // posted to the main looper.
                isInsert = true;
                if (stateListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stateListener.onMileageFinish();
                        }
                    });
                }
                Log.w("131313131313", "mileage111:" + mileage);


                Log.w("*** received", String.valueOf((char) packet[0]) + String.valueOf((char) packet[1]) + String.valueOf((char) packet[2]) + " | " + String.valueOf(mileage) + " | " + String.valueOf((char) packet[5]) + String.valueOf((char) packet[6]));
                lastInboundMasterPacket = new String(packet);
            } else if (packet[2] == (byte) MODEL_BYTES.charAt(0) && packet.length >= 7) {
                // The second model character comes from the decimal text of byte 4, so a value of
                // 12 makes a three-character model such as "R12", which matches none of the model
                // checks.
                model = String.valueOf((char) (packet[3] & 0xFF)) + String.valueOf(packet[4] & 0xFF);
                Log.w("*** received", String.valueOf((char) packet[0]) + String.valueOf((char) packet[1]) + String.valueOf((char) packet[2]) + " | " + model + " | " + String.valueOf((char) packet[5]) + String.valueOf((char) packet[6]));
            }
            // Counted for every framed packet, whichever branch ran.
            inboundCount++;
        }
    }


    /**
     * Values are shown as master / slave and reflect the latest frames, so fields stay at their
     * initial values until a matching frame arrives.
     */
    public String getReport() {

        String returnValue = "";
        returnValue += "Sent: " + outboundCount + "\t\t\tReceived:" + inboundCount + "\n\n";
        returnValue += "Last outbound (M/S): " + lastOutboundMasterPacket + "\n" + lastOutboundSlavePacket + "\n";
        returnValue += "Last inbound (M/S): " + lastInboundMasterPacket + "\n" + lastInboundSlavePacket + "\n";
        returnValue += "Last response time=" + _lastResponseTime + "\n\n";
        returnValue += "Voltage: \t\t" + masterVoltage + "V / " + slaveVoltage + "V\n";
        returnValue += "Drain: \t\t" + masterDrain + "A / " + slaveDrain + "A\n";
        returnValue += "Battery: \t\t" + masterBatteryCapacity + "% / " + slaveBatteryCapacity + "%\n";
        returnValue += "Battery Temp: \t" + masterBatteryTemp + "°C / " + slaveBatteryTemp + "°C\n";
        returnValue += "RPM: \t\t" + masterRPM + " / " + slaveRPM + "\n";
        returnValue += "Weight: \t\t" + weight + " / " + weightSlave + "\n\n";
        // The fault code is padded to six hex digits and grouped in pairs; for example 0x1A2B
        // becomes "001A2B" and then "0x00 - 0x1A - 0x2B".
        returnValue += "Fault Code: \t" + addSpace(padLeft(Integer.toHexString(faults).toUpperCase(), 6, '0'));
        return returnValue;
    }

    /**
     * Prepends padChar until the length is reached; longer inputs are returned unchanged.
     */
    private String padLeft(String inputString, int length, char padChar) {
        if (inputString.length() >= length) {
            return inputString;
        } else {
            for (; inputString.length() < length; inputString = padChar + inputString) {
            }

            return inputString;
        }
    }

    /**
     * Expects at least four characters and puts everything after the fourth into the last group.
     */
    private String addSpace(String hex) {
        return "0x" + hex.substring(0, 2) + " - 0x" + hex.substring(2, 4) + " - 0x" + hex.substring(4);
    }


    /**
     * Any id other than MASTER, including BLINK, returns the slave value; the same rule holds for
     * the other per-id getters.
     */
    public float getVoltage(SkateID skateId) {
        return skateId == SkateID.MASTER ? masterVoltage : slaveVoltage;
    }


    public float getBlinkVoltage() {
        return blinkVoltage;
    }


    public float getDrain(SkateID skateId) {
        return skateId == SkateID.MASTER ? masterDrain : slaveDrain;
    }


    public float getBlinkDrain() {
        return blinkDrain;
    }


    public int getBatteryCapacity(SkateID skateId) {
        return skateId == SkateID.MASTER ? masterBatteryCapacity : slaveBatteryCapacity;
    }


    public int getBlinkBatteryCapacity() {
        return blinkBatteryCapacity;
    }

    /**
     * The first two characters of the device name choose a capacity unit, and the result is
     * capacity percent times unit divided by 100. For example a "B4" name at 80 % gives 80 * 10 /
     * 100 = 8.0. A "BS" name uses 12 when its third character is '1' and 24 otherwise; unknown
     * prefixes use 7, and a null or short name gives 0.
     */
    public double getBlinkEst() {
        double BlinkEst = 0;
        String name;
        int batVol = 0;
        if (device.getName() != null && device.getName().length() >= 2) {
            name = device.getName().substring(0, 2);
            switch (name) {
                case "B1":
                    batVol = 1;
                    break;
                case "B2":
                    batVol = 2;
                    break;
                case "B3":
                    batVol = 0;
                    break;
                case "B4":
                    batVol = 3;
                    break;
                case "B6":
                    batVol = 4;
                    break;
                case "B7":
                    batVol = 5;
                    break;
                case "BS":
                    batVol = 6;
                    break;
                case "BQ":
                    batVol = 7;
                    break;
                case "AX":
                    batVol = 8;
                    break;
                default:
                    batVol = -1;
            }
            double CapacitUnit = 0;
            switch (batVol) {
                case 0: //B3
                    CapacitUnit = 8;
                    break;
                case 1: //B1
                case 2: //B2
                case 3: //B4
                    CapacitUnit = 10;
                    break;
                case 4: //B6
                    CapacitUnit = 12;
                    break;
                case 5: //B7
                    CapacitUnit = 24;
                    break;
                case 6: //BS
                    if (device.getName().startsWith("1", 2)) {
                        CapacitUnit = 12;
                    } else {
                        CapacitUnit = 24;
                    }
                    break;
                case 7: //BQ
                    CapacitUnit = 36;
                    break;
                case 8: //AX
                    CapacitUnit = 12;
                    break;
                default:
                    CapacitUnit = 7;
            }
            // CapacitUnit is a double, so the division is done in floating point and does not
            // truncate.
            BlinkEst = (blinkBatteryCapacity * CapacitUnit) / 100;
        } else {
            BlinkEst = 0;
        }
        return BlinkEst;


    }

    /**
     * Five units per 100 %, so 60 % gives 3.0.
     */
    public double getR5Est() {
        return (masterBatteryCapacity * 5) / 100.0;
    }

    /**
     * Uses the master capacity with units of 12 for R8, 16 for R0, 10 for R6 and 8 for other
     * names; for example R0 at 50 % gives 8.0. A null or short name gives 0.
     */
    public double getOverEst() {
        String name = "";
        double OverEst = 0;
        int batVol = 0;
        if (device.getName() != null && device.getName().length() >= 2) {
            name = device.getName().substring(0, 2);
            switch (name) {
                case "R6":
                    batVol = 2;
                    break;
                case "R8":
                    batVol = 0;
                    break;
                case "R0":
                    batVol = 1;
                    break;
                default:
                    batVol = -1;
            }
            double CapacitUnit = 0;
            switch (batVol) {
                case 0: //R8
                    CapacitUnit = 12;
                    break;
                case 1: //R0
                    CapacitUnit = 16;
                    break;
                case 2: //R6
                    CapacitUnit = 10;
                    break;
                default:
                    CapacitUnit = 8;
            }
            OverEst = (getBatteryCapacity(SkateID.MASTER) * CapacitUnit) / 100;
        } else {
            OverEst = 0;
        }
        return OverEst;
    }

    /**
     * Returns the lower of the master and slave capacities.
     */
    public int getOverallBatteryCapacity() {
        return masterBatteryCapacity > slaveBatteryCapacity ? slaveBatteryCapacity : masterBatteryCapacity;
    }

    public int getBatteryTemp(SkateID skateId) {
        return skateId == SkateID.MASTER ? masterBatteryTemp : slaveBatteryTemp;

    }


    public int getR5BatteryCapacity() {
        return masterBatteryCapacity;
    }

    public int getBlinkBatteryTemp() {
        return blinkBatteryTemp;
    }

    public float getMileage() {
        return mileage;
    }

    public String getModel() {
        return model;
    }

    public Boolean getIsInsert() {
        return isInsert;
    }

    /**
     * Flips the shared flag and returns the new value.
     */
    public Boolean tansIsInsert() {
        isInsert = !isInsert;
        return isInsert;
    }

    /**
     * Converts the stored RPM with the constants above, so 1000 RPM in KPH gives 11.049. A unit
     * without a case returns the raw RPM.
     */
    public double getSpeed(SkateID skateId, SpeedUnit speedUnit) {
        double returnSpeed = skateId == SkateID.MASTER ? masterRPM : slaveRPM;

        switch (speedUnit) {
            case MPH:
                returnSpeed *= RPM_TO_MPH;
                break;
            case KPH:
                returnSpeed *= RPM_TO_KPH;
                break;
            case MPS:
                returnSpeed *= RPM_TO_MPS;
                break;
        }

        return returnSpeed;
    }


    /**
     * At 102 RPM or below the result is 0. KPH is RPM times 0.0052124 and MPH divides that by 1.6,
     * so 2000 RPM gives 10.4248 and 6.5155. Other units also return 0.
     */
    public double getBlinkSpeed(SpeedUnit speedUnit) {
        double returnSpeed = 0;

        if (blinkRPM > 102) {
            switch (speedUnit) {
                case MPH:
                    returnSpeed = blinkRPM * 0.0052124 / 1.6;
                    break;
                case KPH:
                    returnSpeed = blinkRPM * 0.0052124;
                    break;
            }
        }


        return returnSpeed;


    }


    /**
     * Returns null until a master or slave frame has been parsed.
     */
    public SkateControl getControl(SkateID skateId) {
        return skateId == SkateID.MASTER ? masterSkateControl : slaveSkateControl;
    }

    public int getBlinkLedState() {
        return blinkLedState;
    }

    public int getBlinkDirectionState() {
        return blinkDirectionState;
    }


    public SkateMode getMode(SkateID skateId) {
        return skateId == SkateID.MASTER ? masterSkateMode : slaveSkateMode;
    }

    public SkateMode getBlinkMode() {
        return blinkMode;
    }


    public char getRePairing() {
        return rePairing;
    }


    public int getFaults() {
        return faults;
    }


    public int getWeight() {
        return weight;
    }


    /**
     * Runs on the Timer thread. It sends the master packet at once and posts the slave packet to
     * the main looper QUERY_INTERVAL later, so the two are built on different threads.
     */
    private class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            // If gatt or characteristic is missing at a tick, the task cancels itself for good,
            // and only setHeartbeatInterval or a new service discovery schedules another.
            if (gatt != null && characteristic != null) {
                // No heartbeat is sent in the remote modes
                if (nextControl != SkateControl.REMOTE && nextControl != SkateControl.REMOTE_CONTROLLER) {
                    Log.d(TAG, "heartbeat");
                    Log.w("HeartbeatTask", "MASTER");
                    // Each tick builds from the current pending fields, so the first two ticks
                    // after a fresh connection carry the model and mileage requests.
                    send(assemblePacket(SkateID.MASTER, nextControl, nextMode, nextWeight, nextSpeed, nextAngle));
                    Log.w("outboundCount", String.valueOf(outboundCount));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.w("HeartbeatTask", "SLAVE");
                            send(assemblePacket(SkateID.SLAVE, nextControl, nextMode, nextWeight, nextSpeed, nextAngle));
                            Log.w("outboundCount", String.valueOf(outboundCount));
                        }
                    }, QUERY_INTERVAL);

                }
            } else {
                cancel();
            }
        }
    }


}
