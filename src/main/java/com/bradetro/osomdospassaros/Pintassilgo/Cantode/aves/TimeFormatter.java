package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import java.util.Locale;

/**
 * Shows a time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public class TimeFormatter {
    public static String format(int ms) {
        // Negative times show as 0:00; part seconds are dropped, e.g. 3725999 ms gives "1:02:05".
        int s = Math.max(ms, 0) / 1000;
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
