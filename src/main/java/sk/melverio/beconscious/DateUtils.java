/*
 * Static date and time helpers built on the default Calendar and time zone: they format times and
 * durations and work out when the next reminder should fire. getNextScheduledTime and
 * getNextScheduledTimeFrom add a random delay using bounds read from AppSettings at call time.
 * When the result falls outside the weekly grid AppSettings.allowedHours, they move it with
 * adjustForMinuteOffset, which relies on findNextAllowedTime. The grid is always indexed through
 * getDayAndHourIndices, which maps Calendar fields to a Monday-first day and an hour. A return of
 * -1 means no allowed time could be found.
 */
package sk.melverio.beconscious;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /**
     * The returned array is indexed by Calendar.SUNDAY through Calendar.SATURDAY (1 to 7), not by
     * the Monday = 0 day index that getDayAndHourIndices produces.
     */
    public static String[] getShortWeekdayNames() {
        return new DateFormatSymbols(LocaleHelper.getCurrentLocale()).getShortWeekdays();
    }

    public static long currentTimeMillis() {
        Calendar cal = GregorianCalendar.getInstance();
        return cal.getTimeInMillis();
    }

    public static int getMinuteOfHour(long ms) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(ms);
        return cal.get(GregorianCalendar.MINUTE);
    }

    public static int getHourOfDay(long ms) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(ms);
        return cal.get(GregorianCalendar.HOUR_OF_DAY);
    }

    /**
     * Math.random is in [0, 1) and the cast truncates, so the result runs from minSeconds up to
     * maxSeconds - 1. For example, 60 and 120 give 60 to 119 seconds, returned as milliseconds;
     * equal bounds always give minSeconds.
     */
    public static long randomDelayMillis(int minSeconds, int maxSeconds) {
        double r = Math.random();
        int seconds = minSeconds + (int) (r * (maxSeconds - minSeconds));
        return seconds * 1000L;
    }

    /**
     * Looks up the 7 by 24 allowedHours grid at the Monday-first day and hour of ms in the default
     * time zone.
     */
    public static boolean isAllowedTime(long ms) {
        int[] idx = getDayAndHourIndices(ms);
        return AppSettings.allowedHours[idx[0]][idx[1]];
    }

    /**
     * Returns Calendar's Sunday-first value from 1 to 7, which is a different scale from index 0
     * of getDayAndHourIndices.
     */
    public static int getDayOfWeek(long ms) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(ms);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    public static int getCurrentHour() {
        Date now = new Date();
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(now);
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Returns midnight on the first day of next month in the default time zone.
     */
    public static long getNextMonthStart() {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(DateUtils.currentTimeMillis());
        // The day is set to 1 before adding a month, so a start on the 31st cannot be clamped. For
        // example, the 31st of January gives February 1st at 00:00 rather than a late-February
        // date.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MONTH, 1);
        return cal.getTimeInMillis();
    }

    /**
     * Truncates the current time to today's midnight and then adds one date, giving tomorrow at
     * 00:00 local time.
     */
    public static long getNextDayStart() {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(DateUtils.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, 1);
        return cal.getTimeInMillis();
    }

    /**
     * Hours are not wrapped at 24, while minutes and seconds are remainders. For example, 3725
     * seconds gives "01:02:05".
     */
    public static String formatDuration(int seconds) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(seconds * 1000),
                TimeUnit.MILLISECONDS.toMinutes(seconds * 1000) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(seconds * 1000)),
                TimeUnit.MILLISECONDS.toSeconds(seconds * 1000) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(seconds * 1000))
        );
    }

    /**
     * The delay bounds depend on the mode. Mode "et" uses the et bounds, and any other mode uses
     * the gig stop duration unless command is "STOP", in which case it uses the time between stops.
     */
    public static long getNextScheduledTime() {
        long lMillisNow = DateUtils.currentTimeMillis();
        long lScheduleMillis;

        if (AppSettings.method.equals("et")) {
            lScheduleMillis = lMillisNow + DateUtils.randomDelayMillis(AppSettings.etMinSeconds, AppSettings.etMaxSeconds);
            if (!DateUtils.isAllowedTime(lScheduleMillis))
                lScheduleMillis = DateUtils.adjustForMinuteOffset(lScheduleMillis);
        } else {
            // Only this branch skips the allowed-hours check, so a non-STOP delay can land in a
            // disallowed hour.
            if (!AppSettings.command.equals("STOP")) {
                lScheduleMillis = lMillisNow + DateUtils.randomDelayMillis(AppSettings.gigDurationMin, AppSettings.gigDurationMax);
            } else {
                lScheduleMillis = lMillisNow + DateUtils.randomDelayMillis(AppSettings.gigBetweenMin, AppSettings.gigBetweenMax);
                if (!DateUtils.isAllowedTime(lScheduleMillis))
                    lScheduleMillis = DateUtils.adjustForMinuteOffset(lScheduleMillis);
            }
        }

        // Any result earlier than three hours after the epoch is reported as -1. This includes the
        // -1 that adjustForMinuteOffset returns when no hour in the week is allowed.
        if (lScheduleMillis < 3 * 3600 * 1000) {
            lScheduleMillis = -1;
        }

        return lScheduleMillis;
    }

    /**
     * Follows the same rules as getNextScheduledTime, but counts the delay from the given from
     * time instead of from now.
     */
    public static long getNextScheduledTimeFrom(long from) {
        long lNextMillis;
        if (AppSettings.method.equals("et")) {
            lNextMillis = from + DateUtils.randomDelayMillis(AppSettings.etMinSeconds, AppSettings.etMaxSeconds);
            if (!DateUtils.isAllowedTime(lNextMillis))
                lNextMillis = DateUtils.adjustForMinuteOffset(lNextMillis);
        } else {
            if (!AppSettings.command.equals("STOP")) {
                lNextMillis = from + DateUtils.randomDelayMillis(AppSettings.gigDurationMin, AppSettings.gigDurationMax);
            } else {
                lNextMillis = from + DateUtils.randomDelayMillis(AppSettings.gigBetweenMin, AppSettings.gigBetweenMax);
                if (!DateUtils.isAllowedTime(lNextMillis))
                    lNextMillis = DateUtils.adjustForMinuteOffset(lNextMillis);
            }
        }

        if (lNextMillis < 3 * 3600 * 1000) {
            lNextMillis = -1;
        }

        return lNextMillis;
    }

    // Walks forward hour by hour (at most one week) to the next allowed slot
    public static long findNextAllowedTime(long ms) {
        long lResult = -1;

        int[] idx = getDayAndHourIndices(ms);
        int day = idx[0];
        int hour = idx[1];
        int iDayDiff = 0;
        int iHourDiff = 0;

        // The loop stops at the first allowed slot after the hour of ms. If no slot is allowed, it
        // stops when it comes back around to ms's own slot.
        do {
            hour++;
            if (hour > 23) {
                day++;
                hour = 0;
            }
            if (day > 6) {
                day = 0;
            }
        } while (
                !AppSettings.allowedHours[day][hour] && !((hour == idx[1]) & (day == idx[0]))
        );

        // If even the slot the loop stopped on is not allowed, no hour in the grid is allowed and
        // the result stays -1.
        if (AppSettings.allowedHours[day][hour]) {
            Calendar c = GregorianCalendar.getInstance();
            c.setTimeInMillis(ms);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            if ((hour == idx[1] - 1) & (day == idx[0])) {
                // Wrapped around the whole week
                iHourDiff = -1;
                iDayDiff = 7;
            } else {
                // Example: starting Saturday (5) at 10h with Monday (0) at 8h allowed gives day
                // diff 7 + 0 - 5 = 2. Because 8 < 10, this becomes 1 day and 24 + 8 - 10 = 22
                // hours. Adding these to Saturday 10:00 gives Monday 08:00, since minutes, seconds
                // and milliseconds were already zeroed. An earlier hour on the same weekday lies
                // a week ahead: 7 + 0 - 0 = 7 becomes 6 days and the hours.
                int diff = 0;
                if (day < idx[0] || (day == idx[0] && hour < idx[1])) {
                    diff = 7;
                }
                diff += day - idx[0];
                iDayDiff = diff;
                diff = 0;
                if (hour < idx[1]) {
                    iDayDiff--;
                    diff = 24;
                }
                diff += hour - idx[1];
                iHourDiff = diff;
            }

            c.add(GregorianCalendar.HOUR, iHourDiff);
            c.add(GregorianCalendar.DATE, iDayDiff);

            lResult = c.getTimeInMillis();
        }

        return lResult;
    }

    /**
     * Keeps the minute of ms while moving to the next allowed hour. For example, a disallowed
     * Monday 22:37 with Tuesday 03:00 as the next allowed slot gives Tuesday 03:37. It returns -1
     * when no slot is allowed.
     */
    public static long adjustForMinuteOffset(long ms) {
        long lResult = -1;

        int iMinute = DateUtils.getMinuteOfHour(ms);
        long lTime = DateUtils.findNextAllowedTime(ms);
        if (lTime != -1) {
            lResult = lTime + iMinute * 60 * 1000;
        }
        return lResult;
    }

    // Returns {day index with Monday = 0, hour of day}
    public static int[] getDayAndHourIndices(long ms) {
        int[] idx = new int[2];

        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(ms);

        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Subtracting 2 gives Monday 0 through
        // Saturday 5, and Sunday's -1 is mapped to 6.
        idx[0] = cal.get(GregorianCalendar.DAY_OF_WEEK) - 2;
        if (idx[0] < 0) idx[0] = 6;
        idx[1] = cal.get(GregorianCalendar.HOUR_OF_DAY);

        return idx;
    }

    public static String formatDate(long lMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lMillis);
        Date date = calendar.getTime();
        // Uses the locale from LocaleHelper.getDefaultLocale, not from getCurrentLocale as
        // getShortWeekdayNames does.
        DateFormat sdf = DateFormat.getDateInstance(DateFormat.SHORT, LocaleHelper.getDefaultLocale());
        return sdf.format(date);
    }

    public static String formatDateTime(long lMillis) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lMillis);
        Date date = calendar.getTime();
        Locale locale = LocaleHelper.getDefaultLocale();

        DateFormat sdfDate = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        DateFormat sdfTime = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);

        // Joins the short date and the medium time with three spaces.
        return sdfDate.format(date) + "   " + sdfTime.format(date);
    }

    public static String getTodayDate() {
        Calendar calendar = Calendar.getInstance();

        Date today = calendar.getTime();
        // This pattern is fixed, so the output does not depend on the locale, unlike formatDate.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        return sdf.format(today);
    }

    /**
     * Pads single-digit hours with a zero. For example, 9 gives "09:00" and 14 gives "14:00".
     */
    public static String formatHour(int iHour) {
        if (iHour < 10) {
            return "0" + iHour + ":00";
        } else {
            return iHour + ":00";
        }
    }

    /**
     * The final digit is tenths of a second. For example, 3723456 ms gives "01:02:03.4".
     */
    public static String formatMillisWithTenths(long millis) {
        return String.format("%02d:%02d:%02d.%01d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)),
                (millis % 1000) / 100
        );
    }

    /**
     * Moves one minute ahead. If that lands in a disallowed hour, it jumps to the start of the
     * next allowed hour with minute 0, unlike adjustForMinuteOffset, and it can return -1.
     */
    public static long nextValidMinute(long ms) {
        long nextTime = ms + 60 * 1000;

        if (!isAllowedTime(nextTime)) {
            nextTime = findNextAllowedTime(nextTime);
        }

        return nextTime;
    }
}
