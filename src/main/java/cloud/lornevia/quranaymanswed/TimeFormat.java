package cloud.lornevia.quranaymanswed;

import java.util.Locale;

/**
 * Formats a play position for the time label: "m:ss" below an hour, "h:mm:ss" from an hour on.
 * For example 65000 gives "1:05" and 3725000 gives "1:02:05".
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int ms) {
        // Truncates to whole seconds, so 1999 ms shows as 0:01.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        // Minutes within the hour. For example 3725 s gives 62 minutes, which is 2 once the hour
        // is taken out.
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
