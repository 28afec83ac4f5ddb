/*
 * Formats timestamps for display, swapping the date part for a "today" or "yesterday" label when
 * the moment falls on the current or previous day of a clock corrected by the server time offset.
 * formatTimestamp wraps milliseconds in a Calendar for formatCalendar, which asks getDateLabel for
 * a label, builds a SimpleDateFormat pattern from string resources and puts the label text in
 * front of the result. Every day comparison goes through startOfDay, which works on a fresh copy,
 * so callers' Calendars are never changed. getDaysAgo counts whole calendar days from a timestamp
 * up to the corrected now.
 */
package com.lanvino.Utils.datetime;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateFormatter {
    public static enum DateLabel {TODAY, YESTERDAY}

    public static String formatTimestamp(long timestamp, boolean isDateVisible, boolean isTimeVisible) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return formatCalendar(calendar, isDateVisible, isTimeVisible);
    }

    public static String formatCalendar(Calendar calendar, boolean isDateVisible, boolean isTimeVisible) {
        Context context = OneTalkApplication.getInstance();
        DateLabel dateLabel = getDateLabel(calendar);

        // True for both TODAY and YESTERDAY, since getDateLabel returns null for any other day, so
        // either label drops the date pattern below.
        boolean isToday = dateLabel != null;
        // An empty string leaves that part out of the pattern: the date when it is hidden or
        // replaced by a label, the time when it is hidden, with the 12- or 24-hour pattern
        // following the device setting.
        String  dateFormat = isDateVisible && !isToday ? context.getString(R.string.onetalk_calendar_format_date) : "",
                timeFormat = isTimeVisible ? DateFormat.is24HourFormat(context) ?
                                context.getString(R.string.onetalk_calendar_format_time24) :
                                context.getString(R.string.onetalk_calendar_format_time12) : "";

        // The combined resource pattern gets the date part as its first argument and the time part
        // as its second.
        String format =  String.format(context.getString(R.string.onetalk_calendar_format), dateFormat, timeFormat);
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());

        // The label is only shown when the date is visible; with the date hidden, a labelled day
        // prints just the time.
        return isDateVisible && isToday ? getDateLabelText(dateLabel) +
                formatter.format(calendar.getTime()) : formatter.format(calendar.getTime());
    }

    /**
     * dateLabel must not be null, because switching on a null enum throws NullPointerException.
     */
    public static String getDateLabelText(DateLabel dateLabel) {
        Context context = OneTalkApplication.getInstance();
        String label = "";

        switch (dateLabel) {
            case TODAY:
                label = context.getString(R.string.date_today);
                break;

            case YESTERDAY:
                label = context.getString(R.string.date_yesterday);
                break;
        }

        return label;
    }

    /**
     * Null, empty or non-numeric text gives null, and so does the literal "-1", because -1 is the
     * sentinel for "no timestamp".
     */
    public static DateLabel getDateLabel(String dateText) {
        long timestamp = -1;

        // NumberFormatException could happen here!!!
        try {
            timestamp = !TextUtils.isEmpty(dateText) ? Long.parseLong(dateText) : -1;
        } catch (Exception e) {
            timestamp = -1;
        }

        return timestamp != -1 ? getDateLabel(timestamp) : null;
    }

    public static DateLabel getDateLabel(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return getDateLabel(calendar);
    }

    /**
     * Returns null when the offset is still 0 or the day is neither the corrected today nor the
     * day before it.
     */
    private static DateLabel getDateLabel(Calendar calendar) {
        long timeOffset = OneTalkServer.getTimeOffset();
        DateLabel dateLabel = null;

        // do not compute the date if we haven't acquired server's time offset until now
        if (timeOffset != 0) {
            Calendar utcCalendar = Calendar.getInstance();
            // Corrected now is the device clock minus the server offset.
            utcCalendar.setTimeInMillis(System.currentTimeMillis() - timeOffset);

            Calendar yesterdayCalendar = (Calendar) utcCalendar.clone();
            yesterdayCalendar.add(Calendar.DAY_OF_MONTH, -1);

            // Whole days are compared, so the last day of the previous month or year is YESTERDAY
            // on the first day of the next one.
            if (isSameDay(calendar, utcCalendar)) {
                dateLabel = DateLabel.TODAY;
            } else if (isSameDay(calendar, yesterdayCalendar)) {
                dateLabel = DateLabel.YESTERDAY;
            }
        }

        return dateLabel;
    }

    /**
     * startOfDay builds both copies with Calendar.getInstance, so equals compares two midnights in
     * the same default zone and calendar settings.
     */
    public static boolean isSameDay(Calendar calendar1, Calendar calendar2) {
        calendar1 = DateFormatter.startOfDay(calendar1);
        calendar2 = DateFormatter.startOfDay(calendar2);
        return calendar1.equals(calendar2);
    }

    public static long getDaysAgo(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return getDaysAgo(calendar);
    }

    /**
     * Unlike getDateLabel, this applies the offset even while it is still 0.
     */
    private static long getDaysAgo(Calendar calendar) {
        Calendar todayCalender = Calendar.getInstance();
        todayCalender.setTimeInMillis(System.currentTimeMillis() - OneTalkServer.getTimeOffset());
        return countDaysBetween(calendar, todayCalender);
    }

    /**
     * Returns -1 when the start day is after the end day, 0 on the same day, and otherwise steps
     * the start copy forward one day at a time; for example Monday 23:00 to Wednesday 01:00
     * truncates to two midnights and loops twice, giving 2.
     */
    private static long countDaysBetween(Calendar startDate, Calendar endDate) {
        startDate = startOfDay(startDate);
        endDate = startOfDay(endDate);

        long daysBetween;

        if (startDate.after(endDate)) {
            daysBetween = -1;
        } else {
            daysBetween = 0;
            while (startDate.before(endDate)) {
                startDate.add(Calendar.DAY_OF_MONTH, 1);
                daysBetween++;
            }
        }

        return daysBetween;
    }

    /**
     * Truncates to midnight in the default time zone, whatever zone the input Calendar uses.
     */
    private static Calendar startOfDay(Calendar calendar) {
        Calendar dayStart = Calendar.getInstance();
        dayStart.setTimeInMillis(calendar.getTimeInMillis());
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);
        return dayStart;
    }
}
