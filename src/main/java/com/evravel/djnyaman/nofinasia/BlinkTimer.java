/*
 * Calls the task every 500 ms on the main looper; the first call comes one interval after start(),
 * not at once, and stop() clears the flag and drops the pending tick.
 */
package com.evravel.djnyaman.nofinasia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again on the main thread until stopped. start() while running does
 * nothing.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Each tick queues the next one itself, so the chain lasts until removeCallbacks drops
            // the pending tick.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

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
