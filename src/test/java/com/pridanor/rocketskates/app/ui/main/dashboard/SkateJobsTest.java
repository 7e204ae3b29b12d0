/*
 * Runs the skate-facing screens against SimulatedSkate devices: scanning and connecting in
 * ConnectActivity, the dashboard's live readings for each skate kind, the device dialog's
 * disconnect, and the remote-control screens. Each test opens the dashboard, connects a simulated
 * skate, then polls with run until the UI or the simulation reaches the expected state. AppService
 * is the shared hub: its skate list picks the list row to tap, and its current skate shows whether
 * a reconnect happened. Preferences keep the last address and name.
 */
package com.pridanor.rocketskates.app.ui.main.dashboard;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnetix.r.sdk.LightMode;
import com.melnetix.r.sdk.Skate;
import com.melnetix.r.sdk.SkateID;
import com.melnetix.r.sdk.SkateMode;
import com.melnetix.r.sdk.SpeedUnit;
import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.SkateTestBase;
import com.pridanor.rocketskates.app.holder.BaseHolder.ConnectType;
import com.pridanor.rocketskates.app.holder.dashboard.DashDialogHolder;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.sim.SimulatedSkate;
import com.pridanor.rocketskates.app.ui.BasePortraitActivity;
import com.pridanor.rocketskates.app.ui.main.MainActivity;
import com.pridanor.rocketskates.app.ui.main.control.ControlActivity;
import com.pridanor.rocketskates.app.ui.main.control.R5ControlActivity;
import com.pridanor.rocketskates.app.ui.status.ConnectActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 find and connect, J9 live dashboard, J10 device dialog, J11 remote control, on the simulated skate. */
public class SkateJobsTest extends SkateTestBase {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(Activity activity, int id) {
        // Gives the resource id the drawable was created from, so icons can be compared with R
        // ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Connects the skate and waits until the dashboard shows it. */
    private Skate connectShown(MainActivity main, SimulatedSkate sim) throws Exception {
        Skate skate = connect(sim);
        // The skate can be connected before the dashboard button shows its name, so this polls for
        // the name.
        run(() -> text(main, R.id.btn_connect_name).equals(sim.getDevice().getName()));
        return skate;
    }

    @Test
    public void findAndConnectSkate() throws Exception {
        SimulatedSkate sim = skate("R8");
        // A second skate is advertised, so the scan list must show both and the right row has to
        // be chosen.
        String other = skate("B2").getDevice().getName();
        MainActivity main = openDashboard();
        TextView button = main.findViewById(R.id.btn_connect_name);
        button.performClick();
        ActivityController<ConnectActivity> connect = Robolectric.buildActivity(ConnectActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible();
        // Bluetooth starts off in the simulation, so the screen asks for it before any scan.
        assertEquals("Please turn on Bluetooth", text(connect.get(), R.id.bluetooth_status_text));

        SimulatedSkate.setBluetoothEnabled(true);
        connect.get().findViewById(R.id.scan_button).performClick();
        String name = sim.getDevice().getName();
        View screen = connect.get().getWindow().getDecorView();
        run(() -> texts(screen).contains(name) && texts(screen).contains(other));
        ListView list = connect.get().findViewById(R.id.device_list);
        // The list follows AppService's skate list, so the row for the R8 is found there instead
        // of being assumed.
        int position = AppService.get().skateList.get(0).getName().equals(name) ? 0 : 1;
        // The child view, its position and an id equal to the position are passed, as a tap on the
        // row would pass them.
        list.performItemClick(list.getChildAt(position), position, position);
        run(() -> connect.get().isFinishing());
        // Takes the finished ConnectActivity through the rest of its lifecycle, as Android does
        // after a finish.
        connect.pause().stop().destroy();
        run(() -> button.isActivated() && button.getText().toString().equals(name));

        SharedPreferences prefs = app.getSharedPreferences(ActonRApp.Preference.USER_PREF, Context.MODE_PRIVATE);
        // After the connection, the last MAC address is the skate's and the connected-skates entry
        // is its name.
        assertEquals(sim.getDevice().getAddress(), prefs.getString(ActonRApp.Preference.LAST_MAC_ADDRESS, null));
        assertEquals(name, prefs.getString(ActonRApp.Preference.CONNECTED_SKATES, null));

        // The skate goes out of range and comes back: the dashboard's own scan reconnects it.
        Skate first = AppService.get().skate;
        // The first Skate object is kept so the reconnect can be shown to produce a different one.
        sim.dropConnection();
        run(() -> BasePortraitActivity.isSkateConnected() && AppService.get().skate != first && button.isActivated());
        assertEquals(name, AppService.get().skate.getName());
    }

    @Test
    public void dashboardOpensBeforeServiceIsCreated() throws Exception {
        // A restarted app process shows the dashboard before Android creates the AppService it started.
        user = signUpUser(1000);
        Field instance = AppService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the private static field to null makes AppService.get() return null until
        // startServices runs.
        instance.set(null, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // With no service, the dashboard still shows its unconnected label.
        assertEquals("Tap to connect", text(main, R.id.btn_connect_name));
        startServices();
        assertTrue(AppService.get() != null);
    }

    @Test
    public void scanAsksForLocationThenFindsSkates() throws Exception {
        String name = skate("R8").getDevice().getName();
        MainActivity main = openDashboard();
        // Fine location is denied so that the scan tap has to request it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SimulatedSkate.setBluetoothEnabled(true);
        main.findViewById(R.id.btn_connect_name).performClick();
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
        connect.findViewById(R.id.scan_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(connect).getLastRequestedPermission();
        // Only the first requested permission is checked.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // The user allows it: the scan the tap asked for starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        connect.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        run(() -> texts(connect.getWindow().getDecorView()).contains(name));
    }

    @Test
    public void liveDashboardForEachKind() throws Exception {
        // The user's unit is km.
        app.getSharedPreferences(ActonRApp.Preference.USER_PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(ActonRApp.Preference.USE_MILE, false).commit();
        MainActivity main = openDashboard();
        // Each row holds the model, its expected dashboard kind, the range shown at full battery
        // in km, and the speed in km/h shown after setSpeed(100).
        Object[][] kinds = {{"R8", ConnectType.RS, "19.2", "11.0"}, {"R1", ConnectType.RS5, "8.0", "11.0"},
                {"B1", ConnectType.BL, "16.0", "5.2"}, {"B2", ConnectType.BLS, "16.0", "5.2"}};
        for (Object[] kind : kinds) {
            SimulatedSkate sim = skate((String) kind[0]);
            connectShown(main, sim);
            // DashboardFragment1.type is a static, checked here for the kind the connected model
            // was given.
            assertEquals(kind[1], DashboardFragment1.type);
            // Standing: the gauge shows the battery, the range estimate from it, signal and battery icons.
            run(() -> text(main, R.id.tv_speed2).equals("100") && text(main, R.id.tv_slide_way).equals(kind[2])
                    && image(main, R.id.iv_battery) == R.drawable.battery_level3);
            assertEquals("%", text(main, R.id.tv_speed_unit));
            assertEquals("km", text(main, R.id.progress_unit));
            assertEquals(R.mipmap.ble5, image(main, R.id.iv_rssi));
            // Riding: speed in km/h and the riding time.
            sim.setSpeed(100);
            run(() -> text(main, R.id.tv_speed2).equals(kind[3]) && !text(main, R.id.ridingtime).equals("00:00"));
            assertEquals("km/h", text(main, R.id.tv_speed_unit));
            assertEquals("km", text(main, R.id.tv_unit));
            // The mode popup offers the other modes; the first after normal is performance.
            main.findViewById(R.id.iv_mode).performClick();
            // The popup is reached through the shadow application's latest popup window, because
            // it is not in the activity's view tree.
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.iv_mode_other1).performClick();
            run(() -> sim.getMode() == SkateMode.PERFORMANCE);
            // BLS skates start with the light on and iv_control toggles it; BL has the control
            // invisible; RS and RS5 skip this check.
            if (kind[1] == ConnectType.BLS) {
                run(() -> sim.getLight() == LightMode.OPEN);
                main.findViewById(R.id.iv_control).performClick();
                run(() -> sim.getLight() == LightMode.CLOSE);
                main.findViewById(R.id.iv_control).performClick();
                run(() -> sim.getLight() == LightMode.OPEN);
            } else if (kind[1] == ConnectType.BL) {
                assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_control).getVisibility());
            }
        }
    }

    @Test
    public void modelPicksDashboardKind() throws Exception {
        MainActivity main = openDashboard();
        // R2 and R3 should get RS5 and TS should get RS.
        Object[][] models = {{"R2", ConnectType.RS5}, {"TS", ConnectType.RS}, {"R3", ConnectType.RS5}};
        for (Object[] model : models) {
            connectShown(main, skate((String) model[0]));
            // The model name serves as the failure message.
            assertEquals((String) model[0], model[1], DashboardFragment1.type);
        }
    }

    @Test
    public void deviceDialogDisconnects() throws Exception {
        MainActivity main = openDashboard();
        SimulatedSkate sim = skate("R8");
        Skate skate = connectShown(main, sim);
        TextView button = main.findViewById(R.id.btn_connect_name);
        run(button::isActivated);
        button.performClick();
        // Once connected, a tap on the button opens DashDialogHolder rather than ConnectActivity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DashDialogHolder.class.getName(), next.getComponent().getClassName());
        DashDialogHolder dialog = Robolectric.buildActivity(DashDialogHolder.class, next).setup().get();
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains(sim.getDevice().getName()) && shown.contains("Received:"));

        List<String> seen = new ArrayList<>();
        // Records every text the button takes, so the check below sees 'Tap to connect' even if it
        // shows only for a moment.
        button.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                seen.add(s.toString());
            }
        });
        dialog.findViewById(R.id.dash_dialog_yes).performClick();
        assertTrue(dialog.isFinishing());
        // The dashboard shows the disconnection, and its scan does not connect the skate again.
        run(() -> skate.getStatus() == Skate.STATUS_DISCONNECTED && seen.contains("Tap to connect"));
        // Waits 3 s so the dashboard's scan has time to reconnect; the skate must still be gone
        // afterwards.
        long until = System.currentTimeMillis() + 3000;
        run(() -> System.currentTimeMillis() > until);
        assertNull(AppService.get().skate);
        assertEquals("Tap to connect", button.getText().toString());
    }

    @Test
    public void remoteControlDrivesSkate() throws Exception {
        MainActivity main = openDashboard();
        for (String model : new String[]{"R8", "R1"}) {
            SimulatedSkate sim = skate(model);
            Skate skate = connectShown(main, sim);
            main.findViewById(R.id.iv_control).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            // R8 opens ControlActivity and R1 opens R5ControlActivity.
            Class<? extends Activity> screen = model.equals("R8") ? ControlActivity.class : R5ControlActivity.class;
            assertEquals(screen.getName(), next.getComponent().getClassName());
            ActivityController<? extends Activity> control = Robolectric.buildActivity(screen, next).setup();
            SeekBar throttle = control.get().findViewById(R.id.control_throttle);
            // Raises the throttle by 60; the simulation must then reach speed 60 and the skate
            // must report more than 6 km/h.
            throttle.setProgress(throttle.getProgress() + 60);
            run(() -> sim.getSpeed() == 60 && skate.getSpeed(SkateID.MASTER, SpeedUnit.KPH) > 6);
            // Leaving stops the skate and polls it again in normal form ('Q' control, suffix P).
            control.pause().stop().destroy();
            // The last frame must start with AS, have Q as its fourth character and end in PAE.
            run(() -> sim.getSpeed() == 0 && sim.getLastFrame().matches("AS.Q.*PAE"));
        }
    }
}
