/*
 * Sends broadcasts shaped like JPush's to the app's own package and checks what the
 * manifest-registered receiver does with them. An opened notification starts MainActivity with the
 * push extras copied over; the other actions start nothing.
 */
package com.pridanor.rocketskates.app.receiver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.pridanor.rocketskates.app.AppTestBase;
import com.pridanor.rocketskates.app.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: JPush broadcasts reach MyReceiver through the manifest, as the push service sends them. */
public class MyReceiverTest extends AppTestBase {

    private void push(String action, Bundle extras) {
        // The category and the package are both the app's own, so the broadcast is matched only
        // against the app's manifest receivers.
        Intent intent = new Intent("cn.jpush.android.intent." + action).addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtras(extras);
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast, so the receiver has run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openedNotificationStartsMainActivityWithItsExtras() throws Exception {
        // A signed-in user keeps MainActivity from finishing once it is built from the started
        // intent.
        signUpUser(0);
        Bundle extras = new Bundle();
        extras.putString("cn.jpush.android.EXTRA", "{\"challenge\":\"1\"}");
        extras.putInt("cn.jpush.android.NOTIFICATION_ID", 7);
        push("NOTIFICATION_OPENED", extras);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("{\"challenge\":\"1\"}", started.getStringExtra("cn.jpush.android.EXTRA"));
        assertEquals(7, started.getIntExtra("cn.jpush.android.NOTIFICATION_ID", 0));
        // The activity is started from a receiver's context, not an activity's, which Android only
        // allows with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Activity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertFalse(main.isFinishing());
    }

    @Test
    public void otherActionsAreHandledWithoutOpeningAnything() {
        // One Bundle is reused, so each push carries every extra put before it. The "not json"
        // message checks that a malformed payload is also handled without opening anything.
        Bundle extras = new Bundle();
        extras.putString("cn.jpush.android.REGISTRATION_ID", "reg-1");
        push("REGISTRATION", extras);
        extras.putString("cn.jpush.android.MESSAGE", "{\"groupId\":\"g\",\"ps\":\"p\"}");
        push("MESSAGE_RECEIVED", extras);
        extras.putString("cn.jpush.android.MESSAGE", "not json");
        push("MESSAGE_RECEIVED", extras);
        extras.putInt("cn.jpush.android.NOTIFICATION_ID", 3);
        push("NOTIFICATION_RECEIVED", extras);
        extras.putString("cn.jpush.android.EXTRA", "");
        push("ACTION_RICHPUSH_CALLBACK", extras);
        extras.putBoolean("cn.jpush.android.CONNECTION_CHANGE", true);
        push("CONNECTION", extras);
        // A null here means none of the six broadcasts started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
