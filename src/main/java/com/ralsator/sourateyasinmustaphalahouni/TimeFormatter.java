package com.ralsator.sourateyasinmustaphalahouni;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Formats play times and download sizes for the screens. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on; e.g. 65000 gives "1:05". */
    public static String format(int ms) {
        return formatSeconds(Math.max(ms, 0) / 1000);
    }

    /** A duration given in seconds, in the same form as format. */
    public static String formatDuration(int seconds) {
        return formatSeconds(Math.max(seconds, 0));
    }

    private static String formatSeconds(int total) {
        int hours = total / 3600;
        int minutes = total / 60 % 60;
        int seconds = total % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /** fmt with the done and total sizes in readable units, e.g. "1.2 MB of 3.4 MB". */
    public static String formatProgress(Context context, long doneBytes, long totalBytes, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** fmt with the done size when the total is unknown. */
    public static String formatBytesProgress(Context context, long doneBytes, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, doneBytes));
    }

    /** Bytes in whole KiB, so a progress bar's int range holds files of any likely size. */
    public static int formatBytes(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / 1024);
    }
}
