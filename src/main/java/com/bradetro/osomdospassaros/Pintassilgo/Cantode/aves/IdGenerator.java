package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent.
 */
public class IdGenerator {
    /**
     * Codes start at 101 and rise by one per call; they are unique only within one run of the
     * process.
     */
    private static final AtomicInteger last = new AtomicInteger(100);

    public static int next() {
        return last.incrementAndGet();
    }
}
