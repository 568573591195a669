package cloud.lornevia.quranaymanswed;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses the dates that track metadata and feeds give, from a full RFC 822 date down to a year. */
public final class DateParser {

    // Longest first, since a pattern may match only the start of the text.
    private static final String[] PATTERNS = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z",
            "yyyyMMdd'T'HHmmss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy-MM", "yyyy"};

    private DateParser() {
    }

    /** Returns null when the text is no date in one of the known forms. */
    public static Date parse(String text) {
        if (text != null) {
            for (String pattern : PATTERNS) {
                // A new format for each pattern and call, since SimpleDateFormat is not
                // thread-safe.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // Non-lenient, so an out-of-range field such as month 13 fails instead of rolling
                // over.
                format.setLenient(false);
                // This overload returns null on failure instead of throwing, and it may leave
                // trailing text unparsed.
                Date date = format.parse(text.trim(), new ParsePosition(0));
                if (date != null) {
                    return date;
                }
            }
        }
        return null;
    }
}
