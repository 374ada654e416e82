package com.zenvevo.AVTMobile.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date helpers for the support chat and the cache cleaner. Days and weeks are those of the
 * device's time zone.
 */
public class CalendarUtils {

    // ISO 8601 as the chat server writes it, e.g. "2024-03-05T14:07:09.123Z"; the fraction and
    // the zone are optional, and a time without a zone is UTC.
    private static final Pattern ISO_DATE_TIME = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})[T ](\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}:?\\d{2})?");

    /**
     * Null when the text is not such a date.
     */
    public static Calendar dateToCalendar(String date) {
        if (date == null) {
            return null;
        }
        Matcher matcher = ISO_DATE_TIME.matcher(date.trim());
        if (!matcher.matches()) {
            return null;
        }
        String zone = matcher.group(4);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone == null || zone.equals("Z") ? "UTC" : "GMT" + zone));
        format.setLenient(false);
        try {
            long millis = format.parse(matcher.group(1) + " " + matcher.group(2)).getTime();
            String fraction = matcher.group(3);
            if (fraction != null) {
                // Only the milliseconds of the fraction are kept, e.g. ".5" is 500 ms.
                millis += Integer.parseInt((fraction + "00").substring(0, 3));
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * True when the date lies more than the given number of days before now.
     */
    public static boolean olderThanDays(Calendar date, int days) {
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.DAY_OF_YEAR, -days);
        return date.before(limit);
    }

    /**
     * True when the date lies more than the given number of calendar months before now.
     */
    public static boolean olderThanMonths(Calendar date, int months) {
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.MONTH, -months);
        return date.before(limit);
    }

    public static boolean isNotSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) != second.get(Calendar.YEAR)
                || first.get(Calendar.DAY_OF_YEAR) != second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The weekday name, e.g. "Tuesday", for a date in the current week; otherwise the date in the
     * given pattern, e.g. "05.03.24" for "dd.MM.yy".
     */
    public static String getDeyOfWeekIfInThisWeekOtherwiseGetDate(Calendar date, String pattern) {
        Calendar weekStart = Calendar.getInstance();
        weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
        weekStart.set(Calendar.HOUR_OF_DAY, 0);
        weekStart.set(Calendar.MINUTE, 0);
        weekStart.set(Calendar.SECOND, 0);
        weekStart.set(Calendar.MILLISECOND, 0);
        Calendar nextWeekStart = (Calendar) weekStart.clone();
        nextWeekStart.add(Calendar.DAY_OF_YEAR, 7);
        if (!date.before(weekStart) && date.before(nextWeekStart)) {
            return new SimpleDateFormat("EEEE", Locale.getDefault()).format(date.getTime());
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date.getTime());
    }
}
