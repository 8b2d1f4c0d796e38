package kd.ssc.task.mobile.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * Date helpers in the system zone. Only format accepts a null date.
 */
public class DateUtil {

    /**
     * A null date gives null.
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date parse(String dateStr, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(dateStr);
    }

    /**
     * The time of day is kept.
     */
    public static Date addDay(Date date, long days) {
        return Date.from(toZoned(date).plusDays(days).toInstant());
    }

    /**
     * The time of day is kept; a day past the end of the target month becomes its last day.
     */
    public static Date addMonth(Date date, int months) {
        return Date.from(toZoned(date).plusMonths(months).toInstant());
    }

    /**
     * 00:00 of the first day of that month.
     */
    public static Date getFirstDayOfMonth(Date date) {
        return Date.from(toZoned(date).toLocalDate().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static ZonedDateTime toZoned(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault());
    }
}
