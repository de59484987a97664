/*
 * Splits a non-negative millisecond count into hours, minutes and seconds and formats them with
 * Locale.US, so the digits are always ASCII.
 */
package com.ixlerel.dev14664.app744123;

import java.util.Locale;

/**
 * Formats a time in milliseconds as the player shows it: "m:ss" below an hour, "h:mm:ss" from an
 * hour on. For example 65,000 gives "1:05" and 3,725,000 gives "1:02:05".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // A negative time (unknown position or duration) shows as zero.
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        // Taking % 60 drops whole hours: 3,725 seconds gives 62 minutes, and 62 % 60 = 2.
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
