/*
 * Tries each pattern in turn with a strict US-locale parser and returns the first date that
 * parses.
 */
package cloud.eltalio.kabeimamimahirmp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads an episode's date: RFC 822 as podcast feeds write it, ISO 8601, or a plain day.
 */
public final class DateParser {

    /**
     * Order matters because the first pattern that parses wins, so the RFC 822 form with a weekday
     * is tried before the form without one.
     */
    private static final String[] FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** Null when no format reads the whole text. */
    static Date parse(String text) {
        for (String format : FORMATS) {
            try {
                // A new parser is built for each attempt, because SimpleDateFormat instances are
                // not thread-safe.
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                // Strict mode rejects out-of-range fields, such as a 32nd day, instead of rolling
                // them over.
                parser.setLenient(false);
                return parser.parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
