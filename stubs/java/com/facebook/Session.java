// Stand-in for Facebook SDK 3's Session: a sign-in to the Facebook account that identity.properties
// (beside this class) describes, with a fresh access token valid for 60 days. Opening it makes it
// the active session and tells the status callbacks of the resumed UiLifecycleHelpers.
package com.facebook;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    static final List<StatusCallback> callbacks = new ArrayList<>();

    final Properties identity;
    final List<String> permissions;
    private final String accessToken = UUID.randomUUID().toString().replace("-", "");
    private final Date expirationDate = new Date(System.currentTimeMillis() + 60L * 24 * 60 * 60 * 1000);

    private Session(Properties identity, List<String> permissions) {
        this.identity = identity;
        this.permissions = permissions;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public static Session openActiveSession(List<String> permissions) {
        Properties identity = new Properties();
        try (InputStream in = Session.class.getResourceAsStream("identity.properties")) {
            identity.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String key : identity.stringPropertyNames()) {
            identity.setProperty(key, System.getProperty("facebook." + key, identity.getProperty(key)));
        }
        Session session = new Session(identity, permissions);
        activeSession = session;
        for (SessionState state : SessionState.values()) {
            for (StatusCallback callback : new ArrayList<>(callbacks)) callback.call(session, state, null);
        }
        return session;
    }
}
