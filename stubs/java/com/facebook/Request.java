// Stand-in for Facebook SDK 3's Request, for the /me request: it answers with the session's
// account (id, name, gender, and the e-mail when the session was given the "email" permission).
package com.facebook;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public RequestAsyncTask executeAsync() {
        RequestAsyncTask task = new RequestAsyncTask(this);
        task.execute();
        return task;
    }

    Response execute() {
        final Map<String, Object> me = new HashMap<>();
        // No Graph API call is made here, unlike the SDK's request; the fields come from the
        // session's identity properties.
        for (String key : new String[]{"id", "name", "gender"}) me.put(key, session.identity.getProperty(key));
        if (session.permissions.contains("email")) me.put("email", session.identity.getProperty("email"));
        return new Response(new GraphUser() {
            @Override
            public String getId() {
                return (String) me.get("id");
            }

            @Override
            public String getName() {
                return (String) me.get("name");
            }

            @Override
            public Object getProperty(String propertyName) {
                return me.get(propertyName);
            }
        });
    }
}
