/*
 * Static helpers that are never instantiated; the time formats always use US digits, while the
 * size helpers let the platform formatter choose units for the context's locale.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats times as "m:ss" ("h:mm:ss" from an hour on), and download sizes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    static String formatMillis(int millis) {
        // Integer division drops the fraction, so 59,999 ms shows as "0:59".
        return formatSeconds(millis / 1000);
    }

    static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        // For example, 3,725 s is 1 hour, 2 minutes and 5 seconds, giving "1:02:05"; 125 s gives
        // "2:05", with the minutes left unpadded below an hour.
        int minutes = (seconds / 60) % 60;
        return (hours > 0)
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** The format takes the bytes so far and the total, as sizes. */
    static String formatProgress(Context context, long progress, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, progress), Formatter.formatFileSize(context, total));
    }

    /** The format takes the bytes so far, as a size. */
    static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    static int toKilobytes(long bytes) {
        // Truncates, so 2,047 bytes give 1.
        return (int) (bytes / 1024);
    }
}
