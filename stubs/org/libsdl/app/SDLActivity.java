/*
 * Stand-in for SDL's activity (org.libsdl.app.SDLActivity). The native engine that SDL hosts is not
 * rebuilt, so this is a plain Activity with only what HOEActivity uses: the running activity,
 * its context, and the app's main expansion file as a zip.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.IOException;

public class SDLActivity extends Activity {
    // the running activity
    public static SDLActivity mSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
    }

    public static Context getContext() {
        return mSingleton;
    }

    // The main expansion file, whose version is the app's version code; IOException when there is none.
    public static ZipResourceFile getMainExpansionFile() throws IOException {
        Context context = getContext();
        try {
            int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return new ZipResourceFile(Helpers.generateSaveFileName(context,
                    Helpers.getExpansionAPKFileName(context, true, version)));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
    }
}
