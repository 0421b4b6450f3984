/*
 * Converts milliseconds to a minutes-and-seconds label.
 */
package com.evravel.djnyaman.nofinasia;

/**
 * Formats a time in milliseconds as minutes and seconds, "m:ss" (e.g. 83000 gives "1:23").
 */
public class TimeFormatter {
    public static String format(int millis) {
        // Integer division truncates, so 1999 gives "0:01". Minutes never wrap into hours, so
        // 3725000 gives "62:05".
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
