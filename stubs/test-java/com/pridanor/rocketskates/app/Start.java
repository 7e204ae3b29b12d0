package com.pridanor.rocketskates.app;

import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.sim.SimulatedSkate;
import com.pridanor.rocketskates.app.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;

/**
 * The Start launcher: runs the app's launcher activity on Robolectric, its Android host here, with the local
 * backend and a simulated skate nearby, and prints the visible texts of the screen it shows. It does the host's
 * part only: it turns Bluetooth on, launches LoginActivity and creates the services the app starts.
 */
public class Start extends AppTestBase {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        SimulatedSkate.setBluetoothEnabled(true);
        new SimulatedSkate("R8 RocketSkate");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        waitFor(() -> AppService.get() != null);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        System.out.println(texts(activity.getWindow().getDecorView()));
    }
}
