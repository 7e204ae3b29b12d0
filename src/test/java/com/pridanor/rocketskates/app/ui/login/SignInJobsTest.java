/*
 * Drives the launcher's account flows against a running Parse server: sign in, sign-up, password
 * reset, Facebook sign-in, staying signed in and signing out. Helpers type into fields, click and
 * idle the main looper, then wait on started intents and toasts, because Parse calls finish off
 * the main thread. The Facebook identity is read from system properties, which each case sets and
 * which are cleared after each case. The sign-out case also connects a simulated skate and checks
 * that signing out drops it and it stays dropped.
 */
package com.pridanor.rocketskates.app.ui.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.melnetix.r.sdk.Skate;
import com.parse.ParseUser;
import com.pridanor.rocketskates.app.AppTestBase;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.service.DefaultSkateStateListener;
import com.pridanor.rocketskates.app.sim.SimulatedSkate;
import com.pridanor.rocketskates.app.ui.main.MainActivity;

import cn.jpush.android.api.JPushInterface;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2–J6: sign in, register, reset password, Facebook sign-in, stay signed in and sign out, from the launcher. */
public class SignInJobsTest extends AppTestBase {

    @After
    public void clearFacebookIdentity() {
        // Cleared after each case, so a later Facebook sign-in does not pick up this case's
        // identity.
        for (String key : new String[]{"id", "name", "email"}) System.clearProperty("facebook." + key);
    }

    private static String unique() {
        // Takes the first twelve characters of a random UUID, with the hyphen at index 8 included,
        // e.g. "u1a2b3c4d-5e6f".
        return "u" + UUID.randomUUID().toString().substring(0, 12);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs posted work, so views, toasts and started intents are in
        // place when the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The launcher with no user signed in, on its login form. */
    private LoginActivity loginForm() throws Exception {
        // With no cached user, the launcher shows its intro instead of forwarding to MainActivity.
        // The first click on login_button opens the form, and the same button later submits it.
        ParseUser.logOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.login_button);
        return login;
    }

    private Intent nextStarted(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Peeking leaves the intent queued, so the wait does not consume it; the get then takes
        // it.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    private MainActivity main(Activity from) throws Exception {
        Intent intent = nextStarted(from);
        // Fails if the launcher went anywhere but MainActivity, before the dashboard is built from
        // the intent.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void j2SignIn() throws Exception {
        ParseUser user = signUpUser(0);
        String name = user.getUsername();
        LoginActivity login = loginForm();
        type(login, R.id.user_name_text, name);
        type(login, R.id.password_text, "secret");
        click(login, R.id.login_button);
        MainActivity main = main(login);
        assertTrue(login.isFinishing());
        // A successful sign-in sets the JPush alias to the user's objectId and its tags to just
        // "en".
        assertEquals(user.getObjectId(), JPushInterface.getAlias());
        assertEquals(java.util.Collections.singleton("en"), JPushInterface.getTags());
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        assertEquals(name, ((TextView) drawer.getHeaderView(0).findViewById(R.id.drawer_user_name_text)).getText().toString());
    }

    @Test
    public void j2WrongPasswordOrEmptyField() throws Exception {
        String name = signUpUser(0).getUsername();
        LoginActivity login = loginForm();
        type(login, R.id.user_name_text, name);
        type(login, R.id.password_text, "wrong");
        click(login, R.id.login_button);
        waitForToast(login.getString(R.string.LoginActivity_Login_failed));
        // The password field is still there, so no progress screen took its place, and nobody was
        // signed in.
        assertNotNull(login.findViewById(R.id.password_text));
        assertNull(ParseUser.getCurrentUser());

        type(login, R.id.password_text, "");
        click(login, R.id.login_button);
        // An empty password is caught before any request is made: the toast is already the latest
        // one, with no waiting.
        assertEquals(login.getString(R.string.LoginActivity_username_password_missing), ShadowToast.getTextOfLatestToast());
        assertNotNull(login.findViewById(R.id.password_text)); // no progress screen: nothing was sent
    }

    /** Opens SignUpActivity from the intro, fills it in and taps sign up; returns the sign-up screen. */
    private Activity register(LoginActivity login, String name, String email) throws Exception {
        // Clicked on the intro, register_button starts SignUpActivity, which is then built from
        // the recorded intent.
        click(login, R.id.register_button);
        Intent intent = shadowOf(login).getNextStartedActivity();
        Activity signUp = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        type(signUp, R.id.user_name_text, name);
        type(signUp, R.id.email_text, email);
        type(signUp, R.id.password_text, "secret");
        click(signUp, R.id.sign_up_button);
        return signUp;
    }

    @Test
    public void j3Register() throws Exception {
        String name = unique();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Activity signUp = register(login, name, name + "@example.com");
        waitFor(signUp::isFinishing);
        // Robolectric does not deliver activity results by itself. The sign-up's result code and
        // intent are handed back to LoginActivity, which then starts MainActivity.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
        main(login);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        // Exactly one user row has the new name.
        assertEquals(1, ParseUser.getQuery().whereEqualTo("username", name).count());
    }

    @Test
    public void j3TakenNameOrEmptyField() throws Exception {
        String taken = signUpUser(0).getUsername();
        ParseUser.logOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Activity signUp = register(login, taken, unique() + "@example.com");
        // The server's message for a taken name shows as a toast, and the sign-up screen stays
        // open.
        waitForToast("Account already exists for this username.");
        assertFalse(signUp.isFinishing());

        type(signUp, R.id.email_text, "");
        click(signUp, R.id.sign_up_button);
        // With the email empty, the check is local: the toast shows at once and nobody is signed
        // in.
        assertEquals(signUp.getString(R.string.signup_fields_missing), ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void j4ResetPassword() throws Exception {
        String email = signUpUser(0).getEmail();
        LoginActivity login = loginForm();
        click(login, R.id.forgot_password);
        type(login, R.id.find_user_email_text, email);
        click(login, R.id.email_check_button);
        waitForToast(login.getString(R.string.LoginActivity_send));
        // The reset mail is looked for by its recipient in the stub server's mails.jsonl.
        waitFor(() -> new String(Files.readAllBytes(Paths.get("stubs/parse-server/mails.jsonl"))).contains("\"to\":\"" + email + "\""));

        type(login, R.id.find_user_email_text, unique() + "@example.com");
        click(login, R.id.email_check_button);
        // An unknown address gets the server's error as a toast.
        waitForToast("A user with that email does not exist.");
    }

    private MainActivity facebookSignIn() throws Exception {
        LoginActivity login = loginForm();
        click(login, R.id.fb_login_button);
        return main(login);
    }

    @Test
    public void j5Facebook() throws Exception {
        // nanoTime gives a Facebook id that differs from run to run.
        String id = String.valueOf(System.nanoTime()), name = unique();
        System.setProperty("facebook.id", id);
        System.setProperty("facebook.name", name);
        System.setProperty("facebook.email", name + "@example.com");
        facebookSignIn();
        // Read by id: on a fresh database the fbId column exists only once this first save is in.
        waitFor(() -> id.equals(ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId()).getString("fbId")));
        ParseUser user = ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId());
        assertEquals(name, user.getUsername());
        assertEquals(name + "@example.com", user.getEmail());
        assertEquals("F", user.getString("gender"));
        assertNotNull(user.getDate("dob"));

        // A second sign-in with the same Facebook id must land on the same user, and saving that
        // user must leave the stored email as it was.
        facebookSignIn();
        ParseUser.getCurrentUser().save();
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        assertEquals(name + "@example.com", ParseUser.getQuery().get(user.getObjectId()).getEmail());
    }

    @Test
    public void j6StaySignedInAndSignOut() throws Exception {
        signUpUser(0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MainActivity main = main(login);

        SimulatedSkate.setBluetoothEnabled(true);
        SimulatedSkate sim = new SimulatedSkate("R8 RocketSkate");
        Skate skate = new Skate(sim.getDevice());
        AppService.get().skate = skate;
        skate.setSkateStateListener(new DefaultSkateStateListener(app));
        skate.connect(main);
        // The skate is connected as SkateTestBase.connect does it, but with MainActivity as
        // context; the listener records the address once the skate is connected.
        waitFor(() -> sim.getDevice().getAddress().equals(AppState.lastDeviceAddr));

        NavigationView drawer = main.findViewById(R.id.navigation_view);
        // The drawer header opens the profile screen that holds the log-out button.
        drawer.getHeaderView(0).findViewById(R.id.drawer_profile_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Log out asks first; the dialog's positive button confirms it.
        click(main, R.id.btn_log_out);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Sign-out clears the JPush alias to an empty string and clears the current user.
        assertEquals("", JPushInterface.getAlias());
        assertNull(ParseUser.getCurrentUser());
        waitFor(() -> !sim.isConnected());
        // The dashboard, still up, does not connect the skate again.
        for (long until = System.currentTimeMillis() + 3000; System.currentTimeMillis() < until; ) {
            // For three seconds each pass steps the looper 10 ms and sleeps 10 ms of real time, so
            // a reconnect timer on either clock would have run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertFalse(sim.isConnected());
        // Built from the sign-out intent with no user cached, the launcher stays on its intro,
        // where register_button is.
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertNotNull(login.findViewById(R.id.register_button));
    }
}
