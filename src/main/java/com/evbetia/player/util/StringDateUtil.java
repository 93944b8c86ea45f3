package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Helper for string/time manipulations
 */
public class StringDateUtil {

    public static final long DAY_MILLISECOND = 24 * 60 * 60 * 1000;

    /** Default date for content start date */
    public static final String START_DEFAULT_DATE = "0000-00-00 00:00:00";
    /** Default date for content expire date */
    public static final String EXPIRE_DEFAULT_DATE = "9999-12-30 00:00:00";

    /** Parse date/time in format "YYYY-MM-DD time" */
    private static Pattern dateTimePattern = Pattern.compile("(\\d{4}?)-(\\d{2}?)-(\\d{2}?) (.*)");

    /**
     * Time of day only, so a parsed value falls on the epoch day in the default time zone;
     * stringToDate then overwrites year, month and day.
     */
    private static FastDateFormat timePattern = FastDateFormat.getInstance("HH:mm:ss", Locale.getDefault());

    public static final FastDateFormat clockTimeFormat = FastDateFormat.getInstance("HH:mm:ss:SSS");
    public static final FastDateFormat clockDateTimeFormat = FastDateFormat.getInstance("dd/MM/yy HH:mm:ss:SSS");

    /**
     * Parse entire value with specified pattern.
     */
    private static Date parseValue(String value, FastDateFormat format) {
        Date date;
        try {
            date = format.parse(value);
        } catch (Exception ex) {
            // Any parse failure is logged and turned into null; nothing is thrown to the caller.
            AppContext.logger().error(StringDateUtil.class, "error parsing date/time " + value + " with format " + format + ", " + ex);
            date = null;
        }
        return date;
    }

    /**
     * Parse date/time in format "YYYY-MM-DD time" or null, if error occurres
     */
    public static Date stringToDate(String value) {
        // Null is the result for every failure: no match, a time part that does not parse, or any
        // other error.
        Date date = null;

        try {
            Matcher m = dateTimePattern.matcher(value);
            if (m.matches()) {
                int year = Integer.parseInt(m.group(1));
                int month = Integer.parseInt(m.group(2));
                int day = Integer.parseInt(m.group(3));
                date = parseTime(m.group(4));
                // Year, then month, then day. The parsed time sits on the first of the month, so
                // changing the month cannot roll the date. A day past the month's end still rolls
                // forward, e.g. "2021-04-31 10:00:00" gives 1 May.
                date.setYear(year - 1900);
                // Date months are zero based
                date.setMonth(month - 1);
                date.setDate(day);
            } else {
                AppContext.logger().error(StringDateUtil.class, "error parsing date/time " + value);
            }
        } catch (Throwable e) {
            AppContext.logger().error(StringDateUtil.class, "error parsing date/time " + value);
        }
        return date;
    }

    /**
     * Parse only time (hms) or null, if error occurres
     */
    public static Date parseTime(String value) {
        return parseValue(value, timePattern);
    }

    /**
     * Convert seconds after 0:00:00 to date
     */
    public static Date secToDayTime(Integer value) {
        Date time = null;
        // -1 means "not set" and gives null, as null does. Seconds past 59 roll into minutes and
        // hours, e.g. 3661 gives 01:01:01 today.
        if (value != null && value != -1) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, value);
            cal.set(Calendar.MILLISECOND, 0);
            time = cal.getTime();
        }
        return time;
    }

    /** Check current date if it's between startDate and endDate
     * 
     * @param startDate start date
     * @param expireDate2 end date
     * @return true if date is between startDate and endDate
     */
    public static boolean isCurrentDateBetween(String startDate,
            String expireDate2) {
        Date currentDate = new Date();
        boolean isStartDate = false;
        boolean isExpireDate = false;
        
        // Null or the default start date means no lower bound. A start that does not parse makes
        // the result false.
        if (START_DEFAULT_DATE.equals(startDate) || startDate == null) {
            isStartDate = true;
        } else {
            Date sDate = stringToDate(startDate);
            // The start is inclusive and the expiry exclusive.
            if (sDate != null && currentDate.compareTo(sDate) >= 0) {
                isStartDate = true;
            }
        }
        if (EXPIRE_DEFAULT_DATE.equals(expireDate2) || expireDate2 == null) {
            isExpireDate = true;
        } else {
            Date exDate = stringToDate(expireDate2);
            if (exDate != null && currentDate.compareTo(exDate) < 0) {
                isExpireDate = true;
            }
        }
        return (isExpireDate) && (isStartDate);
    }

    /** Check if current time is between start and end
     * 
     * @param startRecurrenceTime
     * @param endRecurrenceTime
     */
    public static boolean isCurrentTimeWithinRecurrenceTime(
            Integer startRecurrenceTime, Integer endRecurrenceTime) {
        return isTimeWithinRecurrenceTime(startRecurrenceTime,
                endRecurrenceTime, new Date());
    }

    /** Check if time is between start and end
     * 
     * @param startRecurrenceTime
     * @param endRecurrenceTime
     * @param currentDate
     */
    public static boolean isTimeWithinRecurrenceTime(
            Integer startRecurrenceTime, Integer endRecurrenceTime,
            Date currentDate) {
        boolean isCurrentTimeWithinRecurrence = false;

        // A missing bound on either side means no time restriction. A bound of -1 makes
        // secToDayTime return null, so the result stays false.
        if (startRecurrenceTime != null && endRecurrenceTime != null) {
            Date stTime = secToDayTime(startRecurrenceTime);
            Date endTime = secToDayTime(endRecurrenceTime);
            if (stTime != null && endTime != null) {
                // A start later than the end means the window crosses midnight. For 22:00 to
                // 06:00, only times in [06:00, 22:00) are outside. Equal bounds give an empty
                // window.
                if (stTime.getTime() > endTime.getTime()) {
                    // Both bounds are built on today's date, so currentDate must fall on today for
                    // the comparison to hold.
                    if (stTime.getTime() > currentDate.getTime()
                            && currentDate.getTime() >= endTime.getTime()) {
                        isCurrentTimeWithinRecurrence = false;
                    } else {
                        isCurrentTimeWithinRecurrence = true;
                    }
                } else {
                    if (currentDate.getTime() >= stTime.getTime()
                            && currentDate.getTime() < endTime.getTime()) {
                        isCurrentTimeWithinRecurrence = true;
                    } else {
                        isCurrentTimeWithinRecurrence = false;
                    }
                }
            }
        } else {
            isCurrentTimeWithinRecurrence = true;
        }
        return isCurrentTimeWithinRecurrence;
    }

    /** Check if number of current week day is between entered day range
     * 
     * @param selectedRecurrenceDays entered day range
     * @return true if current day are between selected
     */
    public static boolean isCurrentDayWithinSelectedDays(
            Integer selectedRecurrenceDays) {
        Boolean isDayOfWeek = false;
        if (selectedRecurrenceDays != null) {
            Date currentDate = new Date();
            // Bit 0 is Sunday, as Date.getDay returns 0 to 6 from Sunday. Monday to Friday is the
            // mask 62 (bits 1 to 5).
            int dayOfWeek = (1 << currentDate.getDay());

            if ((selectedRecurrenceDays & dayOfWeek) != 0) {
                isDayOfWeek = true;
            }
        } else {
            isDayOfWeek = true;
        }

        return isDayOfWeek;
    }

    /**
     * Makes string representation of hour:minute
     */
    public static String getHourString(int hour, int minute) {
        StringBuilder curTime = new StringBuilder();
        // Pads to two digits, e.g. (9, 5) gives "09:05". Schedule entries must use this same
        // zero-padded form, or string sorting and lookup stop matching time order.
        if (hour <= 9) {
            curTime.append('0');
        }
        curTime.append(Integer.toString(hour));
        curTime.append(':');
        if (minute <= 9) {
            curTime.append('0');
        }
        curTime.append(Integer.toString(minute));
        return curTime.toString();
    }

    /**
     * Creates hour:minute labels over a day in 30 or 60 minute steps.
     */
    public static String[] createHourlyIntervals(boolean halfHourStep) {
        int interval;
        if (halfHourStep) {
            interval = 30;
        } else {
            interval = 60;
        }

        // 48 entries for half hours, 24 for hours, running from "00:00" up to "23:30" or "23:00".
        String[] intervals = new String[(24 * 60) / interval];
        int time = 0;
        for (int i = 0; i < intervals.length; i++) {
            intervals[i] = getHourString(time / 60, time % 60);
            time += interval;
        }

        return intervals;
    }

    /**
     * Gets next scheduled execution time.
     * @param scheduledHours set of scheduled hours.
     * @param fromTime starting time calendar.
     * @return filled calendar or null if there is no schedules.
     */
    public static Calendar getNextScheduleHourTime(Set<String> scheduledHours, Calendar fromTime) {
        if (scheduledHours.isEmpty()) {
            // The calendar passed in is changed in place and returned. Seconds and milliseconds
            // are left as they were.
            fromTime = null;
        } else {
            String entry = getNextScheduleHourEntry(scheduledHours, fromTime);
            if (entry.isEmpty()) {
                // this is impossible situation since set is not empty
                AppContext.logger().error(StringDateUtil.class, "getNextScheduleHourTime(): empty schedule value");
                fromTime = null;
            } else {
                String[] timeVal = entry.split(":");
                int hour = Integer.valueOf(timeVal[0]);
                int minute = Integer.valueOf(timeVal[1]);

                int fromHour = fromTime.get(Calendar.HOUR_OF_DAY);
                int fromMinute = fromTime.get(Calendar.MINUTE);

                // An entry no later than fromTime can only come from wrapping past the last entry,
                // so it belongs to the next day. For {"08:00", "18:00"} from 18:30 the result is
                // 08:00 tomorrow.
                if (hour < fromHour || (hour == fromHour && minute <= fromMinute)) {
                    // scheduled hour and minute already passed, shift to next day
                    fromTime.add(Calendar.DATE, 1);
                    fromTime.set(Calendar.HOUR_OF_DAY, hour);
                    fromTime.set(Calendar.MINUTE, minute);
                } else {
                    fromTime.set(Calendar.HOUR_OF_DAY, hour);
                    fromTime.set(Calendar.MINUTE, minute);
                }
            }
        }
        return fromTime;
    }

    /**
     * Gets next schedule hour entry.
     */
    public static String getNextScheduleHourEntry(Set<String> scheduledHours, Calendar fromTime) {
        String s;
        if (scheduledHours.isEmpty()) {
            s = "";
        } else {
            String hourString = getHourString(fromTime.get(Calendar.HOUR_OF_DAY), fromTime.get(Calendar.MINUTE));
            String[] scheduled = scheduledHours.toArray(new String[scheduledHours.size()]);
            // Sorting the "HH:mm" strings puts them in time order because both fields are
            // zero-padded.
            Arrays.sort(scheduled);
            int idx = Arrays.binarySearch(scheduled, hourString);
            // An exact match to the current minute is skipped in favour of the following entry.
            // With a single entry the wrap returns that same entry.
            if (idx >= 0) {
                idx++;
            } else {
                // not found: binary search returns (-insertionPoint - 1)
                idx = -idx - 1;
            }

            // Past the last entry, the result wraps to the earliest one.
            if (idx >= scheduled.length) {
                idx = 0;
            }
            s = scheduled[idx];
        }
        return s;
    }

    /**
     * Builds a localized "time ago" label for the difference between two timestamps.
     */
    public static String getTimeAgoLabel(long date1, long date2, String timeAgoLocaleId) {
        // Whole seconds of the absolute difference, so the order of the arguments does not matter.
        // A month counts as 30 days and a year as 360 days. For example, 7,200,000 ms is 7200 s,
        // shown as 2 hours.
        long diff = (long)Math.floor(Math.abs((date2 - date1) / 1000));
        return diff < 1 ? LocaleManager.getInstance().getTimeMomentsLabel(timeAgoLocaleId)
                : diff < 60 ? LocaleManager.getInstance().getTimeAgoLabel(LocaleManager.getInstance().getTimeSecondLabel(diff, timeAgoLocaleId), timeAgoLocaleId)
                        : diff < 3600 ? LocaleManager.getInstance().getTimeAgoLabel(LocaleManager.getInstance().getTimeMinuteLabel(diff / 60, timeAgoLocaleId), timeAgoLocaleId)
                                : diff < 86400 ? LocaleManager.getInstance().getTimeAgoLabel(LocaleManager.getInstance().getTimeHourLabel(diff / 3600, timeAgoLocaleId), timeAgoLocaleId)
                                        : diff < 604800 ? LocaleManager.getInstance().getTimeAgoLabel(LocaleManager.getInstance().getTimeDayLabel(diff / 86400, timeAgoLocaleId), timeAgoLocaleId)
                                                : diff < 2592000 ? LocaleManager.getInstance().getTimeAgoLabel(LocaleManager.getInstance().getTimeWeekLabel(diff / 604800, timeAgoLocaleId), timeAgoLocaleId)
                                                        : diff < 31104000 ? LocaleManager.getInstance().getTimeAgoLabel(LocaleManager.getInstance().getTimeMonthLabel(diff / 2592000, timeAgoLocaleId), timeAgoLocaleId)
                                                                : LocaleManager.getInstance().getTimeAgoLabel(LocaleManager.getInstance().getTimeYearLabel(diff / 31104000, timeAgoLocaleId), timeAgoLocaleId);
    }

    /**
     * Convert ms timestamp to readable format 00:00:00:000.
     */
    public static String formatTime(long time) {
        return clockTimeFormat.format(time);
    }

    /**
     * Convert ms timestamp to readable format 25/12/09 15:35:00:000
     */
    public static String formatDateTime(long time) {
        return clockDateTimeFormat.format(time);
    }

}
