// Stand-in for Facebook SDK 3's UiLifecycleHelper: while its activity or fragment is resumed, its
// status callback hears the state changes of the session that opens.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    // The active session is kept for the whole process, so there is no state to restore.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        if (!Session.callbacks.contains(callback)) Session.callbacks.add(callback);
    }

    public void onPause() {
        Session.callbacks.remove(callback);
    }

    // The session opens without a login activity, so no result comes back here.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
        Session.callbacks.remove(callback);
    }
}
