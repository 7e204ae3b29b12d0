package com.pridanor.rocketskates.app;

import android.os.Looper;

import com.melnetix.r.sdk.Skate;
import com.parse.ParseUser;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.service.DefaultSkateStateListener;
import com.pridanor.rocketskates.app.sim.SimulatedSkate;
import com.pridanor.rocketskates.app.ui.login.LoginActivity;
import com.pridanor.rocketskates.app.ui.main.MainActivity;

import org.junit.After;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the skate tests: the dashboard as a signed-in user reaches it, and simulated skates. */
public abstract class SkateTestBase extends AppTestBase {
    protected ParseUser user;

    /** Signs up a user and launches the app: LoginActivity sends the cached user on to MainActivity's dashboard. */
    protected MainActivity openDashboard() throws Exception {
        user = signUpUser(1000);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().visible().get();
    }

    /**
     * Runs the host in 10 ms steps of the main looper's clock and of real time (the skate's heartbeat
     * and the app's timers run on real threads) until the condition holds; 30 s at most.
     */
    protected void run(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > deadline) {
                throw new TimeoutException("condition not met in 30 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            startServices();
            Thread.sleep(10);
        }
    }

    /** A simulated skate with a name of its own that starts with the given model, e.g. "R8-1a2b3c4d". */
    protected static SimulatedSkate skate(String model) {
        return new SimulatedSkate(model + "-" + UUID.randomUUID().toString().substring(0, 8));
    }

    /**
     * Connects the skate as DeviceListFragment does (dropping the connections there are) and waits for
     * its model.
     */
    protected Skate connect(SimulatedSkate sim) throws Exception {
        dropConnections();
        SimulatedSkate.setBluetoothEnabled(true);
        Skate skate = new Skate(sim.getDevice());
        AppService.get().skate = skate;
        skate.setSkateStateListener(new DefaultSkateStateListener(app));
        skate.connect(app);
        run(() -> !skate.getModel().isEmpty());
        return skate;
    }

    /** Bluetooth off drops every simulated connection; a connected Skate would keep posting to the main looper. */
    @After
    public void dropConnections() throws Exception {
        SimulatedSkate.setBluetoothEnabled(false);
        run(() -> AppService.get() == null || AppService.get().skate == null);
    }
}
