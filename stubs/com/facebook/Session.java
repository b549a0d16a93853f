/*
 * Stand-in for the Facebook SDK's session: a sign-in service that can't be reached here. A new
 * session is CREATED and is carried through a Bundle; every login fails, closing the session and
 * calling back with a FacebookException.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Imitates a Facebook session whose login always fails: where the real SDK would show a login and
 * could open the session, openForRead closes it as CLOSED_LOGIN_FAILED and calls each callback
 * with a FacebookException.
 */
public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static final String SAVED_STATE = "com.facebook.Session.state";
    private static Session activeSession;

    private final ArrayList<StatusCallback> callbacks = new ArrayList<>();
    private SessionState state = SessionState.CREATED;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback,
                                         Bundle bundle) {
        String saved = bundle.getString(SAVED_STATE);
        if (saved == null) {
            return null;
        }
        Session session = new Session(context);
        session.state = SessionState.valueOf(saved);
        session.addCallback(callback);
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        bundle.putString(SAVED_STATE, session.state.name());
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    // Facebook's login can't be reached here: the session closes as failed.
    public void openForRead(OpenRequest request) {
        if (request.callback != null && !callbacks.contains(request.callback)) {
            addCallback(request.callback);
        }
        state = SessionState.CLOSED_LOGIN_FAILED;
        notifyCallbacks(new FacebookException("Facebook login is not available"));
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        notifyCallbacks(null);
    }

    /**
     * Always false here, whereas the real session returns true when the result belongs to its own
     * login request.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void notifyCallbacks(Exception exception) {
        for (StatusCallback callback : new ArrayList<>(callbacks)) {
            callback.call(this, state, exception);
        }
    }
}
