/*
 * Repeats a callback on the main looper until stopped. The first tick comes 500 ms after start,
 * not at once, and each tick schedules the next only after it has run, so a slow tick stretches
 * the period.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms while started (the paused time label blinks).
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing the pending loop first means a second start restarts the timer instead of
        // running two loops.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
