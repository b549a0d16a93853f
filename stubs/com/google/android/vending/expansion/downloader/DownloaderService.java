/*
 * Stand-in for the service of Google's APK expansion downloader library. It would ask Google Play's
 * licence server, with the app's public key and salt, which expansion files to fetch; that server
 * can't be had here, so the check is always refused and the service reports the unlicensed state
 * to its clients.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

public abstract class DownloaderService extends Service {
    private final ArrayList<Messenger> clients = new ArrayList<>();
    private int state = IDownloaderClient.STATE_IDLE;

    // a client registers by sending a message whose replyTo is its messenger
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            clients.add(msg.replyTo);
            report(msg.replyTo);
            return true;
        }
    }));

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        state = checkLicense(getPublicKey(), getSALT());
        for (Messenger client : clients) {
            report(client);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    // Google Play's licence server can't be reached from here: every check is refused.
    private int checkLicense(String publicKey, byte[] salt) {
        return IDownloaderClient.STATE_FAILED_UNLICENSED;
    }

    private void report(Messenger client) {
        try {
            client.send(Message.obtain(null, 0, state, 0));
        } catch (RemoteException e) {
            // the client is gone
        }
    }
}
