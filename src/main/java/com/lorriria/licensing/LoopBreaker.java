package com.lorriria.licensing;

import android.os.Handler;
import android.os.Looper;

public class LoopBreaker {
    public static void runUntilCallback(final Callback callback) {
        if (callback != null) {
            final Handler endHandler = new Handler() {
                public void handleMessage(android.os.Message msg) {
                    // Signal end of Looper, there is no more work to do
                    if (msg.what == -1) {
                        throw new RuntimeException();
                    }
                }
            };

            Handler startHandler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(android.os.Message msg) {
                    // Run the callback, then signal the end
                    if (msg.what == -1) {
                        callback.run();
                        endHandler.sendEmptyMessage(msg.what);
                    }

                }
            };

            // Post the callback to the main looper
            startHandler.sendEmptyMessage(-1);

            // Run Looper until the end signal is received
            try {
                Looper.loop();
            } catch (RuntimeException re) {
            }
        }
    }
}
