package com.ixreno.qunchen.aquariumlamp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times of day are kept as "HH:mm:ss" text; these helpers turn them into Calendars and back.
 */
public class TimeUtil {

    public static String cToHHMMSS(Calendar calendar) {
        return format(calendar, "HH:mm:ss");
    }

    public static String cToHHMM(Calendar calendar) {
        return format(calendar, "HH:mm");
    }

    public static String cToYMD(Calendar calendar) {
        return format(calendar, "yyyy-MM-dd");
    }

    /**
     * "08:00:00" gives "08:00"; text that is no time gives "".
     */
    public static String HHmmss2HHmm(String time) {
        Calendar calendar = str2Calendar(time);
        return calendar == null ? "" : cToHHMM(calendar);
    }

    /**
     * Today at the given "HH:mm:ss" time (milliseconds 0); null for null or text that is no time.
     */
    public static Calendar str2Calendar(String time) {
        Date date = parse(time);
        if (date == null) {
            return null;
        }
        Calendar parsed = Calendar.getInstance();
        parsed.setTime(date);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, parsed.get(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Compares two "HH:mm:ss" times to the second: -1 when time1 is earlier, 1 when later, 0 when
     * equal or when either is no time.
     */
    public static int compareDate(String time1, String time2) {
        Date date1 = parse(time1);
        Date date2 = parse(time2);
        if (date1 == null || date2 == null) {
            return 0;
        }
        return Integer.signum(date1.compareTo(date2));
    }

    private static String format(Calendar calendar, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(calendar.getTime());
    }

    private static Date parse(String time) {
        if (time == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }
}
