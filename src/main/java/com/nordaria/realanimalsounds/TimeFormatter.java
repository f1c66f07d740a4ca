/*
 * Turns a play position in milliseconds into a minutes-and-seconds label.
 */
package com.nordaria.realanimalsounds;

import java.util.Locale;

/**
 * Formats a play position for the time label.
 */
public class TimeFormatter {

    /**
     * Gives "m:ss" for a position in milliseconds: whole minutes, then the seconds left over with
     * two digits (75,500 ms gives "1:15").
     */
    public static String format(int millis) {
        // Integer division drops the milliseconds, so 999 gives "0:00"; minutes never roll over
        // into hours, so 3,600,000 gives "60:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
