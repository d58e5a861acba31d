/*
 * Turns durations and counts into display text. It uses the US locale, so digits and separators do
 * not change with the device language.
 */
package unnamed;

import java.util.Locale;

/** Text for media times, video durations and counts. */
public class TimeFormatter {

    private TimeFormatter() {
    }

    /** A media time in milliseconds as "mm:ss", or "h:mm:ss" from one hour. */
    public static String format(int millis) {
        // Only whole seconds are kept: 61,500 ms becomes 61 s and prints as "01:01".
        return formatDuration(millis / 1000);
    }

    /** A count with thousands separators, e.g. "1,234". */
    public static String formatCount(long count) {
        return String.format(Locale.US, "%,d", count);
    }

    /** A video duration in seconds, formatted as format() does. */
    public static String formatDuration(long totalSeconds) {
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        // Example: 3,725 s gives 1 h, 2 min and 5 s and prints as "1:02:05". 125 s has no hour and
        // prints as "02:05".
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
