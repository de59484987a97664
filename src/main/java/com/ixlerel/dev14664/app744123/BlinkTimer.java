/*
 * Repeats a task on the main looper. tick runs the task and posts itself again 500 ms later for as
 * long as running is true. start and stop set that flag and clear pending ticks from the handler.
 */
package com.ixlerel.dev14664.app744123;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread between start() and stop(). The player uses it to
 * blink the current time while paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * A second start while running keeps a single chain of ticks.
     */
    public void start() {
        handler.removeCallbacks(tick);
        running = true;
        // Posted without delay, so the task runs once right away and then every 500 ms.
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
