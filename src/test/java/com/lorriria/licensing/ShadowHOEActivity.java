package com.lorriria.licensing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * Stands in for the native engine (libHOE): records its actionResponseCallback calls and calls
 * HOEActivity's static methods the way the engine does, from its own thread with a Looper.
 */
@Implements(HOEActivity.class)
public class ShadowHOEActivity extends ShadowActivity {
    // "requestId purchaseState message success", one per call
    static final List<String> responses = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected static void actionResponseCallback(long callback, String purchaseState, String message, boolean success) {
        responses.add(callback + " " + purchaseState + " " + message + " " + success);
    }

    // Starts call on an engine thread; this thread runs the main looper meanwhile (see idleUntil).
    // The engine leaves its nested loops by an exception (LoopBreaker), which its looper survives.
    static <T> FutureTask<T> start(final Callable<T> call) {
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        FutureTask<T> task = new FutureTask<>(() -> {
            Looper.prepare();
            return call.call();
        });
        new Thread(task).start();
        return task;
    }

    static <T> T call(Callable<T> call) throws Exception {
        FutureTask<T> task = start(call);
        idleUntil(task::isDone);
        return task.get();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 2000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
