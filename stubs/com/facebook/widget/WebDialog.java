/*
 * Stand-in for the Facebook SDK's web dialog: the feed dialog needs Facebook's servers, which can't
 * be reached here, so it completes with a FacebookException.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

/**
 * Where the real SDK would show a web dialog, show() calls the listener at once with null values
 * and a FacebookException whose message depends on whether the session is open.
 */
public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Session session;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            this.session = session;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(session, listener);
        }
    }

    private final Session session;
    private final OnCompleteListener listener;

    private WebDialog(Session session, OnCompleteListener listener) {
        this.session = session;
        this.listener = listener;
    }

    public void show() {
        listener.onComplete(null, new FacebookException(session != null && session.isOpened()
                ? "Facebook can't be reached" : "Attempted to use a session that was not open."));
    }
}
