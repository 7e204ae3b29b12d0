package com.melnetix.r.sdk;

import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.pridanor.rocketskates.app.AppTestBase;
import com.pridanor.rocketskates.app.sim.SimulatedSkate;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: the skate SDK as its callers use it, against the simulated skate. */
public class SkateTest extends AppTestBase {
    private static final String V1 = "AS1QQ\1\0\0\0VAE", M2 = "AS2QQ\1\0\0\0MAE";
    private final Map<SimulatedSkate, List<String>> frames = new ConcurrentHashMap<>();
    private final List<Skate> connected = new ArrayList<>();
    private volatile boolean recording = true;

    @After
    public void disconnect() throws Exception {
        for (Skate skate : connected) {
            skate.disconnect();
        }
        steps(10);
        recording = false;
    }

    @Test
    public void scannerListsOnlySkateNames() throws Exception {
        List<String> events = new ArrayList<>();
        SkateScanListener listener = new SkateScanListener() {
            public void onSkateDiscovered(Skate skate) { events.add(skate.getName()); }
            public void onError() { events.add("error"); }
            public void onScanStarted() { events.add("started"); }
            public void onScanEnded(List<Skate> skates) { events.add("ended " + skates.size()); }
        };
        SimulatedSkate.setBluetoothEnabled(false);
        SkateScanner.get().setScanListener(listener);
        SkateScanner.get().startScan();
        assertEquals(Arrays.asList("error"), events);

        SimulatedSkate.setBluetoothEnabled(true);
        new SimulatedSkate("Mi Band 4");
        new SimulatedSkate("R8 Skate");
        new SimulatedSkate("B2 Blink");
        events.clear();
        SkateScanner.get().startScan();
        until(() -> events.size() >= 3);
        // Other devices nearby advertise too; their results leave no thread behind each.
        int threads = Thread.getAllStackTraces().size();
        for (int i = 0; i < 50; i++) {
            new SimulatedSkate("Mi Band " + i);
        }
        steps(20);
        assertTrue(threads + " threads before", Thread.getAllStackTraces().size() < threads + 10);
        SkateScanner.get().stopScan();
        assertEquals(events.toString(), 4, events.size());
        assertEquals("started", events.get(0));
        assertEquals(new HashSet<>(Arrays.asList("B2 Blink", "R8 Skate")), new HashSet<>(events.subList(1, 3)));
        assertEquals("ended 2", events.get(3));
    }

    @Test
    public void connectsAgainAfterFailedAttemptAndDisconnect() throws Exception {
        SimulatedSkate.setBluetoothEnabled(true);
        SimulatedSkate sim = new SimulatedSkate("R8 Skate");
        Skate skate = find(sim);
        connected.add(skate);
        // Out of reach: the attempt fails, and its GATT client is closed.
        SimulatedSkate.setBluetoothEnabled(false);
        skate.connect(app);
        shadowOf(sim.getDevice()).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        until(() -> skate.getStatus() == Skate.STATUS_DISCONNECTED);
        assertTrue(shadowOf(sim.getDevice()).getBluetoothGatts().stream().allMatch(g -> shadowOf(g).isClosed()));

        // In reach again; the control screen sets QUERY as soon as the skate reports connected.
        SimulatedSkate.setBluetoothEnabled(true);
        skate.connect(app);
        until(skate::isConnected);
        skate.setControl(SkateControl.QUERY);
        until(() -> skate.getBatteryCapacity(SkateID.MASTER) > 0);

        // Disconnected and connected again, it reads the skate anew.
        skate.disconnect();
        until(() -> skate.getStatus() == Skate.STATUS_DISCONNECTED);
        sim.setSpeed(100);
        skate.connect(app);
        until(() -> skate.getSpeed(SkateID.MASTER, SpeedUnit.KPH) > 0);
    }

    @Test
    public void rsFramesTelemetryEstimatesAndReport() throws Exception {
        SimulatedSkate.setBluetoothEnabled(true);
        SimulatedSkate sim = drainedTo60(new SimulatedSkate("R8 Skate"));
        sim.setMileage(123456);
        Skate skate = connect(sim);
        until(() -> frames(sim).size() >= 4 && skate.getBatteryCapacity(SkateID.SLAVE) > 0);
        assertEquals(Arrays.asList(V1, M2, "AS1QQ\1\0\0\0PAE", "AS2QQ\1\0\0\0PAE"), frames(sim).subList(0, 4));
        assertEquals("R8", skate.getModel());
        assertEquals(123400f, skate.getMileage(), 0);
        assertEquals(60, skate.getBatteryCapacity(SkateID.MASTER));
        assertEquals(60, skate.getBatteryCapacity(SkateID.SLAVE));
        assertEquals(23.0f, skate.getVoltage(SkateID.SLAVE), 0);
        assertEquals(25, skate.getBatteryTemp(SkateID.MASTER));
        assertEquals(7.2, skate.getOverEst(), 1e-9);
        assertEquals(3.0, skate.getR5Est(), 1e-9);
        assertEquals(SkateMode.NORMAL, skate.getMode(SkateID.MASTER));
        assertEquals(SkateControl.QUERY, skate.getControl(SkateID.SLAVE));

        // Mode and weight go out in the frame; the skate reports them back.
        repeatUntil(() -> { skate.setMode(SkateMode.PERFORMANCE); skate.setWeight(70); },
                () -> skate.getWeight() == 70 && skate.getMode(SkateID.MASTER) == SkateMode.PERFORMANCE);
        assertTrue(frames(sim).stream().anyMatch(f -> f.matches("AS[12]QPF\0\0\0PAE")));

        sim.setSpeed(100);
        until(() -> skate.getSpeed(SkateID.SLAVE, SpeedUnit.KPH) > 0 && skate.getSpeed(SkateID.MASTER, SpeedUnit.KPH) > 0);
        assertEquals(6.866, skate.getSpeed(SkateID.MASTER, SpeedUnit.MPH), 1e-9);
        assertEquals(11.049, skate.getSpeed(SkateID.SLAVE, SpeedUnit.KPH), 1e-9);
        assertEquals(3.07, skate.getSpeed(SkateID.MASTER, SpeedUnit.MPS), 1e-9);
        String report = skate.getReport();
        for (String line : new String[]{"Drain: \t\t10.0A / 10.0A\n", "Battery: \t\t60% / 60%\n",
                "Battery Temp: \t25°C / 25°C\n", "RPM: \t\t1000 / 1000\n", "Weight: \t\t70 / 70\n"}) {
            assertTrue(report, report.contains(line));
        }
        assertTrue(report, report.endsWith("Fault Code: \t0x00 - 0x00 - 0x00"));

        // setOutboundCount(1) asks for the mileage again; 0xffff (reset on the skate) reads as 0.
        sim.setMileage(200000);
        repeatUntil(() -> skate.setOutboundCount(1), () -> skate.getMileage() == 200000f);
        sim.resetMileage();
        repeatUntil(() -> skate.setOutboundCount(1), () -> skate.getMileage() == 0f);
    }

    @Test
    public void remoteFrames() throws Exception {
        SimulatedSkate.setBluetoothEnabled(true);
        SimulatedSkate sim = new SimulatedSkate("R1 Skate");
        Skate skate = connect(sim);
        until(() -> skate.getVoltage(SkateID.MASTER) > 0 && skate.getVoltage(SkateID.SLAVE) > 0);
        assertEquals("R1", skate.getModel());
        assertEquals(25.0f, skate.getVoltage(SkateID.MASTER), 0);
        assertEquals(25.0f, skate.getVoltage(SkateID.SLAVE), 0);
        assertEquals(8.0, skate.getOverEst(), 1e-9);

        // RS5 remote controller form (R5ControlActivity): speed, brake and gear, suffix R, to both units.
        repeatUntil(() -> skate.setMovement(50), () -> frames(sim).contains("AS2QQ\u00012\0\0RAE"));
        assertTrue(frames(sim).contains("AS1QQ\u00012\0\0RAE"));
        until(() -> skate.getSpeed(SkateID.MASTER, SpeedUnit.KPH) > 0);
        assertEquals(50, sim.getSpeed());
        assertEquals(500 * 0.011049, skate.getSpeed(SkateID.MASTER, SpeedUnit.KPH), 1e-9);
        repeatUntil(() -> skate.setMovement(-5), () -> frames(sim).contains("AS2QQ\1\0d\0RAE"));
        assertTrue(frames(sim).contains("AS1QQ\1\0d\0RAE"));
        assertEquals(0, sim.getSpeed());

        // RS remote control (ControlActivity): REMOTE control, speed and the angle's low and high byte.
        skate.setControl(SkateControl.REMOTE);
        repeatUntil(() -> { skate.setSpeed(-1); skate.setMovement(30, -50); },
                () -> frames(sim).contains("AS1RQ\1\u001e\u00ce\u00ffPAE"));
        assertEquals(30, sim.getSpeed());
        skate.setControl(SkateControl.QUERY);
    }

    @Test
    public void blinkFramesAndTelemetry() throws Exception {
        SimulatedSkate.setBluetoothEnabled(true);
        SimulatedSkate sim = drainedTo60(new SimulatedSkate("B2 Blink"));
        Skate skate = connect(sim);
        until(() -> skate.getBlinkBatteryCapacity() > 0);
        assertEquals(Arrays.asList(V1, M2, "AS3QQQ000PAE"), frames(sim).subList(0, 3));
        assertEquals("B2", skate.getModel());
        assertEquals(60, skate.getBlinkBatteryCapacity());
        assertEquals(6.0, skate.getBlinkEst(), 1e-9);
        assertEquals(23.0f, skate.getBlinkVoltage(), 0);
        assertEquals(25, skate.getBlinkBatteryTemp());
        assertEquals(0, skate.getBlinkLedState());
        assertEquals(SkateMode.NORMAL, skate.getBlinkMode());

        // The B2 frame carries the light in the weight slot until the skate reports it.
        skate.setBlinkSLight(LightMode.OPEN);
        skate.setMode(SkateMode.BEGINNER);
        until(() -> skate.getBlinkLedState() == 1 && skate.getBlinkMode() == SkateMode.BEGINNER);
        assertTrue(frames(sim).contains("AS3QBA000PAE"));
        assertEquals(LightMode.OPEN.value, skate.getWeight());

        sim.setSpeed(100);
        until(() -> skate.getBlinkSpeed(SpeedUnit.KPH) > 0);
        assertEquals(5.2124, skate.getBlinkSpeed(SpeedUnit.KPH), 1e-9);
        assertEquals(3.25775, skate.getBlinkSpeed(SpeedUnit.MPH), 1e-9);
        assertEquals(0, skate.getBlinkSpeed(SpeedUnit.MPS), 0);
        assertEquals(10.0f, skate.getBlinkDrain(), 0);
        sim.setSpeed(10); // 100 RPM reads as standing still
        until(() -> skate.getBlinkDrain() == 1.0f);
        assertEquals(0, skate.getBlinkSpeed(SpeedUnit.KPH), 0);
        // The remote controller form on a Blink board: the blink unit's id byte, no speed.
        repeatUntil(() -> skate.setMovement(50), () -> frames(sim).contains("AS3QQ\u0001000RAE"));

        skate.disconnect();
        SimulatedSkate b1 = new SimulatedSkate("B1 Blink");
        Skate skate1 = connect(b1);
        until(() -> skate1.getBlinkBatteryCapacity() > 0);
        assertEquals(Arrays.asList(V1, M2, "AS3QQ\u0001000PAE"), frames(b1).subList(0, 3));
        assertEquals(10.0, skate1.getBlinkEst(), 1e-9);
    }

    /** Rides the skate hard before it is connected, on the host's clock: its battery is then at 60%. */
    private static SimulatedSkate drainedTo60(SimulatedSkate sim) {
        sim.setSpeed(200);
        shadowOf(Looper.getMainLooper()).idleFor(640, TimeUnit.SECONDS);
        sim.setSpeed(0);
        return sim;
    }

    /** A copy of the frames recorded so far: the recorder thread keeps adding to the list. */
    private List<String> frames(SimulatedSkate sim) {
        return new ArrayList<>(frames.get(sim));
    }

    /** Finds the skate, connects it and waits for its first three frames. */
    private Skate connect(SimulatedSkate sim) throws Exception {
        List<String> list = Collections.synchronizedList(new ArrayList<>());
        frames.put(sim, list);
        Thread recorder = new Thread(() -> {
            while (recording) {
                String f = sim.getLastFrame();
                if (!f.isEmpty() && (list.isEmpty() || !f.equals(list.get(list.size() - 1)))) {
                    list.add(f);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        recorder.setDaemon(true);
        recorder.start();
        Skate skate = find(sim);
        skate.connect(app);
        connected.add(skate);
        until(() -> list.size() >= 3);
        return skate;
    }

    /** Finds the skate with the scanner, as the device list does. */
    private Skate find(SimulatedSkate sim) throws Exception {
        String address = sim.getDevice().getAddress();
        SkateScanner.get().startScan();
        until(() -> SkateScanner.get().getSkateList().stream().anyMatch(s -> s.getAddress().equals(address)));
        return SkateScanner.get().getSkateList().stream().filter(s -> s.getAddress().equals(address)).findFirst().get();
    }

    private void steps(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private void until(Condition condition) throws Exception {
        repeatUntil(() -> { }, condition);
    }

    /** Steps the main looper and the clock in 10 ms steps, doing the action every 300 ms, until the condition holds. */
    private void repeatUntil(Runnable action, Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        for (int i = 0; !condition.met(); i++) {
            assertTrue("condition not met in 20 s", System.currentTimeMillis() < deadline);
            if (i % 30 == 0) {
                action.run();
            }
            steps(1);
        }
    }
}
