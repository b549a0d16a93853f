/*
 * Robolectric tests of HOEActivity's static methods that the engine calls, with ShadowHOEActivity
 * running calls on a separate thread with its own Looper and recording actionResponseCallback
 * replies in responses. Each test begins from cleared static state and a freshly set-up activity,
 * then checks message boxes, asset reading from the expansion zip, media registration, language,
 * the Flurry, Chartboost and Facebook hooks, and what initialize resets.
 */
package com.lorriria.licensing;

import static com.lorriria.licensing.ShadowHOEActivity.call;
import static com.lorriria.licensing.ShadowHOEActivity.idleUntil;
import static com.lorriria.licensing.ShadowHOEActivity.responses;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import com.chartboost.sdk.Chartboost;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.vending.expansion.downloader.Helpers;
import com.lorriria.licensing.store.LicenseRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class HOEActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<HOEActivity> game;

    @Before
    public void startGame() {
        // Static state survives between tests, so it is reset first, together with the active
        // Facebook session and the recorded replies.
        HOEActivity.initialize();
        Session.setActiveSession(null);
        responses.clear();
        game = Robolectric.buildActivity(HOEActivity.class).setup();
    }

    @Test
    public void gameScreenKeepsTheScreenOnAndCarriesTheFacebookSession() {
        // Setting up the activity must add the keep-screen-on window flag and create an active
        // Facebook session in the CREATED state.
        assertTrue((game.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Session created = Session.getActiveSession();
        assertEquals(SessionState.CREATED, created.getState());
        HOEActivity.facebookSession = created;
        Bundle saved = new Bundle();
        // Saving state and then rebuilding from the bundle must yield a new session object, still
        // CREATED and made the active one.
        game.pause().saveInstanceState(saved).stop().destroy();

        Session.setActiveSession(null);
        Robolectric.buildActivity(HOEActivity.class).setup(saved);
        assertNotSame(created, HOEActivity.facebookSession);
        assertEquals(SessionState.CREATED, HOEActivity.facebookSession.getState());
        assertSame(HOEActivity.facebookSession, Session.getActiveSession());
    }

    /**
     * ShowMessageBox blocks until a button is pressed, so it runs through ShadowHOEActivity.start
     * while this thread runs the main looper until the dialog appears. The box must still be
     * pending before the click and done after it. Resetting the dialogs keeps the next call from
     * finding this one.
     */
    private int pressInMessageBox(final MessageBoxType type, int button) throws Exception {
        FutureTask<Integer> box = ShadowHOEActivity.start(() -> HOEActivity.ShowMessageBox("Save?", "Quit", type.ordinal()));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit", shadowOf(dialog).getTitle());
        assertEquals("Save?", shadowOf(dialog).getMessage());
        assertFalse(box.isDone());
        dialog.getButton(button).performClick();
        idleUntil(box::isDone);
        ShadowAlertDialog.reset();
        return box.get();
    }

    @Test
    public void messageBoxReturnsThePressedButton() throws Exception {
        // Each button maps to a DialogResult ordinal: positive gives OK for OKCancel, negative
        // gives No and neutral gives Cancel for YesNoCancel.
        assertEquals(DialogResult.OK.ordinal(), pressInMessageBox(MessageBoxType.OKCancel, DialogInterface.BUTTON_POSITIVE));
        assertEquals(DialogResult.No.ordinal(), pressInMessageBox(MessageBoxType.YesNoCancel, DialogInterface.BUTTON_NEGATIVE));
        assertEquals(DialogResult.Cancel.ordinal(), pressInMessageBox(MessageBoxType.YesNoCancel, DialogInterface.BUTTON_NEUTRAL));
    }

    @Test
    public void assetsFallBackToTheExpansionZip() throws Exception {
        // Writes the main expansion zip of version 5 at the path the expansion helpers compute,
        // with one entry holding text and one empty entry.
        File zip = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 5)));
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("levels/one.txt"));
            out.write("level one".getBytes());
            out.putNextEntry(new ZipEntry("levels/two.txt"));
        }
        File copy = new File(app.getFilesDir(), "one.txt");
        // levels/one.txt must be copied out of the zip.
        HOEActivity.copyFromAssets("levels/one.txt", copy.getPath());
        assertEquals("level one", new String(Files.readAllBytes(copy.toPath())));

        String[] names = HOEActivity.listDirectory("levels");
        // Sorted because the listing order is not fixed by the test.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"one.txt", "two.txt"}, names);

        File missing = new File(app.getFilesDir(), "missing.txt");
        // A name found nowhere must not create the target file.
        HOEActivity.copyFromAssets("levels/missing.txt", missing.getPath());
        assertFalse(missing.exists());
    }

    @Test
    public void picturesAreRegisteredWithTheMediaScanner() throws Exception {
        // registerImage runs on the engine thread, and the path must reach the media scanner.
        call(() -> {
            HOEActivity.registerImage("/sdcard/Pictures/shot.png");
            return null;
        });
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Pictures/shot.png"));
        assertTrue(HOEActivity.getPicturesDir().endsWith("/Pictures"));
    }

    @Test
    public void preferredLanguageIsTheLocaleLanguage() {
        // The default locale decides the answer: France gives "fr".
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr", HOEActivity.getPreferredLanguage());
    }

    @Test
    public void initializeForgetsTheServicesState() throws Exception {
        // && stops early, so Chartboost starts only if startFlurry returns true, which it does
        // after the reset in startGame.
        call(() -> HOEActivity.startFlurry("flurry") && HOEActivity.startChartboost("app", "signature"));
        HOEActivity.facebookSession = Session.getActiveSession();
        HOEActivity.inventory = new LicenseRegistry();
        // initialize must null the inventory, the Flurry id, the Chartboost instance and the
        // Facebook session.
        HOEActivity.initialize();
        assertNull(HOEActivity.inventory);
        assertNull(HOEActivity.flurryAppID);
        assertNull(HOEActivity.chartboost);
        assertNull(HOEActivity.facebookSession);
    }

    @Test
    public void flurryStartsOnceWithTheFirstAppId() throws Exception {
        // Only the first call starts Flurry and returns true; the second returns false and leaves
        // the first id in place.
        assertTrue(call(() -> HOEActivity.startFlurry("first")));
        assertFalse(call(() -> HOEActivity.startFlurry("second")));
        assertEquals("first", HOEActivity.flurryAppID);
    }

    @Test
    public void chartboostCachesNoAdHere() throws Exception {
        call(() -> {
            HOEActivity.startChartboost("app", "signature");
            HOEActivity.cacheInterstatial("level end");
            return null;
        });
        // After startChartboost the field holds the shared instance, yet nothing is cached here
        // for a location, nor for null.
        assertEquals(Chartboost.sharedChartboost(), HOEActivity.chartboost);
        assertFalse(HOEActivity.hasCachedInterstatial("level end"));
        assertFalse(HOEActivity.hasCachedInterstatial(null));
    }

    @Test
    public void facebookSignInFailsAndPostReportsIt() throws Exception {
        // Disconnecting must close the active session.
        HOEActivity.facebookDisconnect();
        assertEquals(SessionState.CLOSED, Session.getActiveSession().getState());

        // With the session closed, connecting does not succeed and the post fails. Exactly one
        // reply is recorded, from the post with request id 2: an empty purchaseState gives the two
        // spaces in "2  Attempted ... false".
        call(() -> {
            HOEActivity.facebookConnect(1);
            HOEActivity.facebookPost("name", "caption", "description", "http://post", "http://image", 2);
            return null;
        });
        assertFalse(HOEActivity.isFacebookConnected());
        assertEquals(Arrays.asList("2  Attempted to use a session that was not open. false"), responses);
    }
}
