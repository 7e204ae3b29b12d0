/*
 * Gives each Robolectric test a host that starts like a new app process. setUpHost routes
 * RxAndroid's main-thread scheduler to the main looper, snapshots AppState's non-final statics on
 * first use and creates the services the app has asked for. tearDownHost writes those statics
 * back, clears cached singleton and session fields in app and library classes and destroys Parse,
 * so no test sees another's state. Tests wait through waitFor, which keeps idling the main looper
 * and creating newly requested services until their condition holds.
 */
package com.pridanor.rocketskates.app;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseUser;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.BaseApplication;
import com.pridanor.rocketskates.app.utils.UploadUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.android.schedulers.AndroidSchedulers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared base of the tests. It does the host's part that Robolectric leaves out (it creates the services the
 * app starts) and resets the app's statics between tests, as a new app process would find them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestBase.GrantedApplication.class)
public abstract class AppTestBase {

    /** The app with the permissions that the user has granted before it starts (Parse reads them at start). */
    public static class GrantedApplication extends BaseApplication {
        @Override
        public void onCreate() {
            // Granted before super.onCreate, so checks made while the application starts already
            // see them.
            shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            super.onCreate();
        }
    }

    /** AppState's statics as the class first loaded them. */
    private static Map<Field, Object> appStateDefaults;

    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both handlers are replaced, so schedulers created before and after this point post to
        // the main looper, whose tasks run only when a test idles or steps it.
        RxAndroidPlugins.setInitMainThreadSchedulerHandler(s -> AndroidSchedulers.from(Looper.getMainLooper()));
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> AndroidSchedulers.from(Looper.getMainLooper()));
        // The snapshot is taken on the first setUpHost in the JVM, while the statics still hold
        // their initial values; every later test restores from that same map.
        if (appStateDefaults == null) {
            appStateDefaults = new HashMap<>();
            for (Field f : AppState.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    Object v = f.get(null);
                    // A collection is copied so that later adds and clears on the live field
                    // cannot change the snapshot.
                    appStateDefaults.put(f, v instanceof Collection ? new ArrayList<>((Collection<?>) v) : v);
                }
            }
        }
        // Services requested while the application was created are built before the test body
        // runs.
        startServices();
    }

    @After
    public void tearDownHost() throws Exception {
        UploadUtil.cancel();
        for (Map.Entry<Field, Object> e : appStateDefaults.entrySet()) {
            Object v = e.getValue();
            // Each restore hands out a fresh copy, so the snapshot itself stays unchanged for
            // every following test.
            e.getKey().set(null, v instanceof Collection ? new ArrayList<>((Collection<?>) v) : v);
        }
        // Singleton, alias and session fields are reset to null or an empty set, the values a
        // freshly loaded class would hold.
        setStatic("com.melnetix.r.sdk.SkateScanner", "instance", null);
        setStatic("com.pridanor.rocketskates.app.ui.main.dashboard.DashboardFragment1", "fragment1", null);
        setStatic("com.pridanor.rocketskates.app.service.AppService", "instance", null);
        setStatic("com.pridanor.rocketskates.app.ui.login.LoginActivity", "instance", null);
        setStatic("cn.jpush.android.api.JPushInterface", "alias", null);
        setStatic("cn.jpush.android.api.JPushInterface", "tags", java.util.Collections.emptySet());
        setStatic("com.facebook.Session", "activeSession", null);
        // The callback collection is emptied in place rather than replaced.
        Field callbacks = Class.forName("com.facebook.Session").getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        ((Collection<?>) callbacks.get(null)).clear();
        // destroy is reached through reflection because it is not public.
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    private static void setStatic(String cls, String name, Object value) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Creates every service the app has started since the last call, as Android would. */
    protected void startServices() {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so the loop ends once all
        // requests are handled and a later call sees only newer ones.
        while ((intent = shadow.getNextStartedService()) != null) {
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                // As on a device: create runs onCreate, then startCommand delivers the intent with
                // flags 0 and start id 1.
                Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A requested service whose class cannot be loaded fails the test instead of being
                // skipped.
                throw new IllegalStateException(e);
            }
        }
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Idles the main looper (where Parse's callbacks arrive) until the condition holds; 30 s at most. */
    protected void waitFor(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > deadline) {
                throw new TimeoutException("condition not met in 30 s");
            }
            // Each round runs what is queued on the main looper, starts any services those tasks
            // requested, then sleeps 10 ms so background threads can deliver their results.
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            TimeUnit.MILLISECONDS.sleep(10);
        }
        // One more idle after the condition holds, so work posted by the last callback also runs
        // before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user of its own on the local backend, signed up (and so signed in) with the given mileage. */
    protected ParseUser signUpUser(double mileage) throws Exception {
        ParseUser user = new ParseUser();
        // Twelve characters of a random UUID give each call its own name, and the e-mail is built
        // from it, so signups in one run do not share a name or address.
        String name = "u" + UUID.randomUUID().toString().substring(0, 12);
        user.setUsername(name);
        user.setPassword("secret");
        user.setEmail(name + "@example.com");
        user.put("mileage", mileage);
        // signUp blocks until the backend answers and leaves this user signed in.
        user.signUp();
        return user;
    }

    /** Every visible text below the view, in order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Each non-empty TextView adds one line, parents before their children, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
