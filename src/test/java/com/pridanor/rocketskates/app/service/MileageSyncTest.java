/*
 * Connects simulated skates through SkateTestBase and follows their mileage reports to the Parse
 * server. It checks the Device row's odometer and history, UsageRecord rows, and the user's
 * mileage, challengeProgress, devices and serialNums. Reports, uploads and timers run on real
 * threads, so each check polls the server through run() instead of asserting once. A second case
 * pins the sync rules: exactly one Device row for the skate, more than 99 m past its odometer, and
 * a signed-in user. The last two cases drive UpdateDeviceService and DefaultSkateStateListener
 * directly, through the shared AppState and AppService.get().skate.
 */
package com.pridanor.rocketskates.app.service;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melnetix.r.sdk.Skate;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.SkateTestBase;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.User;
import com.pridanor.rocketskates.app.holder.dashboard.BLEConnectHolder;
import com.pridanor.rocketskates.app.sim.SimulatedSkate;
import com.pridanor.rocketskates.app.ui.main.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J12: the skate's mileage reports reach the Device, UsageRecord and user rows; the rules they rest on. */
public class MileageSyncTest extends SkateTestBase {

    /**
     * The Bluetooth device name, the model plus a random suffix, which is also the serial number
     * that Device rows are matched on.
     */
    private static String name(SimulatedSkate sim) {
        return sim.getDevice().getName();
    }

    /**
     * Re-reads the user from the server, since the uploads land there and the local user object is
     * not fetched again here.
     */
    private ParseUser stored() throws Exception {
        return ParseUser.getQuery().get(user.getObjectId());
    }

    private ParseQuery<ParseObject> records() {
        return ParseQuery.getQuery("UsageRecord").whereEqualTo("user", user);
    }

    @Test
    public void mileageReportsSyncToParse() throws Exception {
        ParseObject challenge = new ParseObject("Challenge");
        challenge.put("status", "1");
        challenge.put("startDate", new Date(System.currentTimeMillis() - 3600000));
        challenge.put("dueDate", new Date(System.currentTimeMillis() + 3600000));
        // Runs an hour either side of now over 5000 m, so the 500 m ride below makes progress 500
        // / 5000 = 0.1.
        challenge.put("totalDistance", 5000);
        challenge.save();
        try {
            MainActivity main = openDashboard();
            View card = main.findViewById(R.id.fl_dash_challenge);
            waitFor(() -> card.findViewById(R.id.btn_connect_name).isEnabled());
            card.findViewById(R.id.btn_connect_name).performClick();
            // Waits for the join to set AppState.ischallenge before any skate report comes in.
            waitFor(() -> AppState.ischallenge);

            SimulatedSkate sim = skate("R8");
            // The odometer the simulator reports; the first report takes 2000 as the new Device
            // row's odometer.
            sim.setMileage(2000);
            connect(sim);
            // The first report creates the skate's Device; UpdateDeviceService records the skate on the user.
            ParseQuery<ParseObject> device = ParseQuery.getQuery("Device").whereEqualTo("serialNumber", name(sim));
            run(() -> device.count() == 1 && stored().getJSONArray("serialNums") != null);
            assertEquals(2000, device.getFirst().getInt("odometer"));
            // An R8 skate is recorded as the RocketSkates kind.
            assertEquals("[\"RocketSkates\"]", stored().getJSONArray("devices").toString());
            assertEquals("[\"" + name(sim) + "\"]", stored().getJSONArray("serialNums").toString());

            // 500 m later, after a ride of 3 min 20 s, a report adds them to the Device, a UsageRecord,
            // the user's mileage and challenge.
            BLEConnectHolder.setTime(200);
            // 200 s with 3 whole minutes is the 3 min 20 s ride; the record's duration comes out
            // as 200.
            BLEConnectHolder.setMin(3);
            sim.setMileage(2500);
            // The user's mileage goes from the 1000 that openDashboard signs up with to 1500,
            // adding the 500 m between odometer 2000 and 2500.
            run(() -> records().count() == 1 && stored().getInt("mileage") == 1500);
            assertEquals(500, records().getFirst().getInt("distance"));
            assertEquals(200, records().getFirst().getInt("duration"));
            assertEquals(2500, device.getFirst().getInt("odometer"));
            assertEquals(2500, device.getFirst().getJSONArray("history").getDouble(0), 0);
            assertEquals(0.1, stored().getDouble("challengeProgress"), 1e-9);
            // The dashboard's distance moves on with a synced record.
            run(() -> Double.parseDouble(((TextView) main.findViewById(R.id.tv_distance)).getText().toString()) > 0);
        } finally {
            challenge.delete();
        }
    }

    /**
     * Reports whether the last frame the app sent the simulator ends with "MAE". Waiting for it to
     * turn false and then true again lets the app send another frame and ask once more.
     */
    private static boolean asksMileage(SimulatedSkate sim) {
        return sim.getLastFrame().endsWith("MAE");
    }

    @Test
    public void syncNeedsOneDeviceRowAndAHundredMeters() throws Exception {
        user = signUpUser(1000);
        AppState.me = new User(user);
        SimulatedSkate sim = skate("R8");
        // Two rows share the skate's serial number, both at odometer 1001, so the lookup by serial
        // number finds more than one row.
        List<ParseObject> rows = Arrays.asList(new ParseObject("Device"), new ParseObject("Device"));
        for (ParseObject row : rows) {
            row.put("serialNumber", name(sim));
            row.put("nickName", "nick");
            row.put("odometer", 1001);
        }
        ParseObject.saveAll(rows);
        // This is 99 m past the rows' 1001.
        sim.setMileage(1100);
        connect(sim);
        // Two rows: the report changes nothing. UploadUtil's timer asks again once a report is handled.
        for (int i = 0; i < 2; i++) {
            // Two rounds of asking make sure at least one report was handled before the rows are
            // read.
            run(() -> !asksMileage(sim));
            run(() -> asksMileage(sim));
        }
        // While two rows match, the name kept is the skate's own; once one row remains, it becomes
        // that row's nickName.
        assertEquals(name(sim), AppState.lastDeviceName);
        assertEquals(1001, rows.get(0).fetch().getInt("odometer"));
        assertEquals(1001, rows.get(1).fetch().getInt("odometer"));

        // One row 99 m behind: the row is taken (its nickName is shown), nothing is synced.
        rows.get(1).delete();
        // Deleting one row leaves exactly one, so the same 99 m report now finds its row but still
        // syncs nothing.
        run(() -> "nick".equals(AppState.lastDeviceName));
        assertEquals(1001, rows.get(0).fetch().getInt("odometer"));
        assertEquals(0, records().count());
        // 199 m behind: synced.
        sim.setMileage(1200);
        // 1200 − 1001 = 199 m goes into a UsageRecord, and the row's odometer moves to 1200.
        run(() -> records().count() == 1);
        assertEquals(199, records().getFirst().getInt("distance"));
        assertEquals(1200, rows.get(0).fetch().getInt("odometer"));
        // Signed out: the next 200 m wait for a user, nothing is synced.
        ParseUser.logOut();
        // This is 200 m past the synced 1200, but with nobody signed in it must not reach the
        // server.
        sim.setMileage(1400);
        for (int i = 0; i < 2; i++) {
            run(() -> !asksMileage(sim));
            run(() -> asksMileage(sim));
        }
        assertEquals(1200, rows.get(0).fetch().getInt("odometer"));
        assertEquals(1, records().count());
    }

    /** Sets the user's devices, starts UpdateDeviceService as the dashboard does, and checks the devices after it. */
    private void assertDevicesAfter(String[] before, String after) throws Exception {
        // Writes devices to the server first; startServices then runs the queued start, and the
        // assertion reads the local user object after the service has run.
        user.put("devices", new JSONArray(Arrays.asList(before)));
        user.save();
        app.startService(new Intent(app, UpdateDeviceService.class));
        startServices();
        assertEquals(after, user.getJSONArray("devices").toString());
    }

    @Test
    public void updateDeviceServiceRecordsKinds() throws Exception {
        user = signUpUser(0);
        Skate rocket = connect(skate("R8"));
        // Built directly and started once while the R8 is connected, so its upload records that
        // skate.
        UpdateDeviceService service = Robolectric.buildService(UpdateDeviceService.class).create().startCommand(0, 1).get();
        assertEquals("[\"RocketSkates\"]", user.getJSONArray("devices").toString());
        // Its one upload reported back, the service stops itself.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // A listed kind stays in place, and the connected kind is appended only when it is
        // missing: Blink plus the R8 gives Blink, RocketSkates.
        assertDevicesAfter(new String[]{"Blink"}, "[\"Blink\",\"RocketSkates\"]");
        assertDevicesAfter(new String[]{"RocketSkates"}, "[\"RocketSkates\"]");
        Skate blink = connect(skate("B1"));
        // With the B1 connected, the kind added is Blink, just as an R8 adds RocketSkates.
        assertDevicesAfter(new String[]{"RocketSkates"}, "[\"RocketSkates\",\"Blink\"]");
        assertDevicesAfter(new String[]{"Blink"}, "[\"Blink\"]");
        assertDevicesAfter(new String[]{"Blink", "RocketSkates"}, "[\"Blink\",\"RocketSkates\"]");
        // Each skate's name once in serialNums.
        assertEquals(new JSONArray(Arrays.asList(rocket.getName(), blink.getName())).toString(),
                user.getJSONArray("serialNums").toString());
    }

    @Test
    public void stateListenerStatusCases() throws Exception {
        DefaultSkateStateListener listener = new DefaultSkateStateListener(app);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The size is taken first, so later checks can tell whether anything was broadcast.
        int before = sent.size();
        // Connected, but AppService has no skate: nothing is sent or stored.
        listener.onSkateStatusChanged(1, 3);
        assertEquals(before, sent.size());
        assertNull(AppState.lastDeviceAddr);

        SimulatedSkate sim = skate("R8");
        // Now that AppService holds a skate, the same status change goes through.
        AppService.get().skate = new Skate(sim.getDevice());
        AppState.connectedSkates.addAll(Arrays.asList("B1-old", name(sim)));
        listener.onSkateStatusChanged(1, 3);
        assertEquals("com.pridanor.rocketskates.app.broadcast.ble_device_connected", sent.get(sent.size() - 1).getAction());
        assertEquals(sim.getDevice().getAddress(), AppState.lastDeviceAddr);
        assertEquals(name(sim), AppState.lastDeviceName);
        // The just-connected name moves to the front of the stored list, comma-joined: the skate's
        // name, then B1-old.
        assertEquals(name(sim) + ",B1-old", app.getSharedPreferences(ActonRApp.Preference.USER_PREF, Context.MODE_PRIVATE)
                .getString(ActonRApp.Preference.CONNECTED_SKATES, null));

        listener.onSkateStatusChanged(3, 2);
        assertEquals("com.pridanor.rocketskates.app.broadcast.ble_device_status_changed", sent.get(sent.size() - 1).getAction());
        listener.onSkateStatusChanged(2, 0);
        assertEquals("com.pridanor.rocketskates.app.broadcast.ble_device_disconnected", sent.get(sent.size() - 1).getAction());
        // The disconnect status also clears AppService's skate.
        assertNull(AppService.get().skate);
    }
}
