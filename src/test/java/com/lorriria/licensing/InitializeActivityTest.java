/*
 * Robolectric tests of the launcher activity's choice: it starts HOEActivity when the main
 * expansion file of version 5 exists at its expected size, and DownloaderActivity otherwise.
 */
package com.lorriria.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.google.android.vending.expansion.downloader.Helpers;
import com.lorriria.hoe.downloader.DownloaderActivity;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitializeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the package's launch intent, checks that it is InitializeActivity and that it
     * finishes, and returns the class name of the activity it started next.
     */
    private String launch() throws Exception {
        Activity activity = Launch.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(activity instanceof InitializeActivity);
        assertTrue(activity.isFinishing());
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private void writeMainExpansionFile(long size) throws Exception {
        File file = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 5)));
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength creates a file of the requested size without writing content, so only its
            // length is under test.
            raf.setLength(size);
        }
    }

    @Test
    public void mainExpansionFileAtItsSizeStartsTheGame() throws Exception {
        // Presumably the size InitializeActivity expects, since a file at this length starts the
        // game.
        writeMainExpansionFile(574923592L);
        assertEquals(HOEActivity.class.getName(), launch());
    }

    @Test
    public void missingOrResizedMainExpansionFileStartsTheDownload() throws Exception {
        // With no file the download is started. A 1000-sized file still starts it, so existence
        // alone is not enough.
        assertEquals(DownloaderActivity.class.getName(), launch());
        writeMainExpansionFile(1000);
        assertEquals(DownloaderActivity.class.getName(), launch());
    }
}
