// Stand-in for ParseFacebookUtils (Facebook SDK 3 era): signs the active Facebook session in to
// Parse as a "facebook" auth user and calls back on the main thread.
package com.parse;

import android.app.Activity;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import bolts.Continuation;
import bolts.Task;

public final class ParseFacebookUtils {
    /**
     * The activity is ignored and no Facebook login is shown: only the session already active is
     * used, unlike the Parse SDK, whose logIn opens the Facebook login from that activity.
     */
    public static void logIn(Activity activity, final LogInCallback callback) {
        final Session session = Session.getActiveSession();
        Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                iso.setTimeZone(TimeZone.getTimeZone("UTC"));
                Map<String, String> authData = new HashMap<>();
                authData.put("id", user.getId());
                authData.put("access_token", session.getAccessToken());
                authData.put("expiration_date", iso.format(session.getExpirationDate()));
                ParseUser.logInWithInBackground("facebook", authData).continueWith(new Continuation<ParseUser, Void>() {
                    @Override
                    public Void then(Task<ParseUser> task) {
                        Exception e = task.getError();
                        callback.done(task.getResult(), e == null || e instanceof ParseException
                                ? (ParseException) e : new ParseException(e));
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            }
        }).executeAsync();
    }
}
