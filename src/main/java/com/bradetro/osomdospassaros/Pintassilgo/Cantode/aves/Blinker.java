/*
 * Calls the given task over and over on the main thread, once every PERIOD_MS, from start until
 * stop.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start and stop.
 */
public class Blinker {
    static final long PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Clearing any pending tick first means a second start does not run two chains at once,
        // and the half-second wait begins again, so the first run comes one period after start.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
