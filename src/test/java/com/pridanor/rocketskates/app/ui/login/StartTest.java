/*
 * Starts the login screen and checks that the app's startup took place: the service singleton
 * exists, the screen shows a log-in label, and a Parse user query answers.
 */
package com.pridanor.rocketskates.app.ui.login;

import com.parse.ParseUser;
import com.pridanor.rocketskates.app.AppTestBase;
import com.pridanor.rocketskates.app.service.AppService;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J1: the app starts: Parse is up, AppService runs, the launcher shows the intro. */
public class StartTest extends AppTestBase {
    @Test
    public void launcherShowsIntro() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The service can come up after setup returns, so this polls instead of asserting at once.
        waitFor(() -> AppService.get() != null);
        String shown = texts(activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Log in") || shown.contains("Login"));
        // count is never negative, so the assertion passes whenever the query returns; what it
        // really checks is that count does not throw.
        assertNotNull(ParseUser.getQuery().count() >= 0 ? "ok" : null);
    }
}
