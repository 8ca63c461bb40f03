package app.com.lightwave.connected.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ConnectedDateManager {

    private static ConnectedDateManager instance;

    /**
     * Only formatting is done in UTC. The parser uses the device time zone, so parsing a value
     * produced by formatNow is offset by the local UTC difference.
     */
    private SimpleDateFormat utcFormatter;
    private SimpleDateFormat parser;

    private ConnectedDateManager() {
        utcFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }

    /**
     * Not thread-safe. SimpleDateFormat instances are also not safe for concurrent use.
     */
    public static ConnectedDateManager getInstance() {
        if (instance == null) {
            instance = new ConnectedDateManager();
        }
        return instance;
    }

    /**
     * Format the current date in UTC
     */
    String formatNow() {
        return utcFormatter.format(new Date());
    }

    /**
     * Parse the date
     */
    Date parseDate(String date) {
        // Returns null when the text does not match yyyy-MM-dd HH:mm:ss.
        try {
            return parser.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the difference between two dates, in array of seconds, minutes, hours
     * @return Diff
     */
    public long[] getDiffDataFromDates(Date live, Date log) {
        long delta = live.getTime() - log.getTime();
        // Whole days are dropped. For example, 90061000 ms gives 90061 s, which wraps modulo 86400
        // to 3661 s, returned as {1, 1, 1}. A negative delta gives negative parts.
        long secRemaining = delta / 1000 % 86400;

        long seconds = secRemaining % 60;
        long minutes = secRemaining / 60 % 60;
        long hours = secRemaining / 3600;
        return new long[]{seconds, minutes, hours};
    }

    /**
     * Get the difference between two dates, in array of seconds, minutes, hours
     * @param delta Difference between two dates in millisseconds
     * @return Diff
     */
    long[] getDiffDataFromMillis(long delta) {
        long secRemaining = delta / 1000 % 86400;

        long seconds = secRemaining % 60;
        long minutes = secRemaining / 60 % 60;
        long hours = secRemaining / 3600;
        return new long[]{seconds, minutes, hours};
    }

    /**
     * Get the difference between two dates, in array of seconds, minutes, hours
     * @param delta Difference between two dates in seconds
     * @return Diff
     */
    public long[] getDiffDataFromSeconds(long delta) {
        // Converted to milliseconds, so it shares the same day wraparound. 3661 becomes {1, 1, 1}.
        return getDiffDataFromMillis(delta * 1000);
    }

}
