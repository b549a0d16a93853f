/*
 * Robolectric tests that start DownloaderActivity through Launch.startActivity, which also runs
 * the services it starts or binds, then inspect what it shows or starts.
 */
package com.lorriria.hoe.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.lorriria.licensing.HOEActivity;
import com.lorriria.licensing.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void refusedLicenceIsShown() throws Exception {
        DownloaderActivity activity = (DownloaderActivity) Launch.startActivity(new Intent(app, DownloaderActivity.class));
        assertTrue(Launch.texts(activity.getWindow().getDecorView())
                .contains("\"Download failed because you may not have purchased this app\""));
    }

    @Test
    public void completedDownloadStartsTheGame() throws Exception {
        DownloaderActivity activity = (DownloaderActivity) Launch.startActivity(new Intent(app, DownloaderActivity.class));
        activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertEquals(HOEActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
