/*
 * Static formatting helpers: playback positions become clock-style strings, and byte counts become
 * localized short sizes or kilobyte units for progress bars.
 */
package com.rentabex.techwolvessongs;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times ("m:ss", or "h:mm:ss" from one hour on) and download sizes.
 */
public class TimeFormatter {

    public static String formatMillis(int millis) {
        // Integer division drops the fraction, so 59999 ms shows as 0:59.
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        // For 3725 seconds, hours is 1, minutes is 62 % 60 = 2 and secs is 5, giving 1:02:05. For
        // 125 seconds, hours is 0, giving 2:05.
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills format's two placeholders with the received and the total size, e.g. "1.2 MB". */
    public static String formatDownloadProgress(Context context, long received, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, received),
                Formatter.formatShortFileSize(context, total));
    }

    /** Fills format's one placeholder with the received size, for downloads of unknown length. */
    public static String formatDownloadBytes(Context context, long received, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, received));
    }

    /** Byte counts as kilobytes, so a progress bar's int range holds large files. */
    public static int toProgressUnits(long bytes) {
        // Truncates, so 1536 bytes give 1. The int holds counts up to 2^31 - 1 kilobytes.
        return (int) (bytes / 1024);
    }
}
