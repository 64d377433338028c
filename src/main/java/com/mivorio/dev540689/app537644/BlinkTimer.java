/*
 * Repeats an action on the main looper every 500 ms: start posts the first tick after one
 * interval, each tick runs the action and reposts itself, and stop clears the flag and removes the
 * pending tick.
 */
package com.mivorio.dev540689.app537644;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second between start() and stop(), for a label
 * that blinks.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Reposting after the action keeps the chain alive until stop removes it; running
                // is not checked here.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts the blinking; a second start while it runs changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
