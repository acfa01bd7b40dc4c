/*
 * Splits whole seconds into hours, minutes and seconds using Locale.US digits, and drops leftover
 * milliseconds. For example, 3725000 ms is 3725 s, which gives "1:02:05", and 65000 ms gives
 * "1:05".
 */
package com.solvivel.laguromantis.rockterkeren;

import java.util.Locale;

/**
 * Formats a time in milliseconds as the player shows it: "m:ss", or "h:mm:ss" from one hour on.
 * Zero or less gives "0:00".
 */
public final class TimeFormat {

    public static String format(int millis) {
        int seconds = millis > 0 ? millis / 1000 : 0;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
