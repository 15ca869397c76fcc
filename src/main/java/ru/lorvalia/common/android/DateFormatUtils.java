/*
 * Formats epoch-millisecond times as text using the date and time format settings reached through
 * the Context. formatDateTime joins formatDate and formatTime with a space, and
 * formatRelativeDateTime gives a phrase relative to now.
 */
package ru.lorvalia.common.android;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;

public class DateFormatUtils {
    public static String formatDate(Context context, long millis) {
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        return dateFormat.format(new Date(millis));
    }

    public static String formatDateTime(Context context, long millis) {
        return formatDate(context, millis) + " " + formatTime(context, millis);
    }

    /**
     * With a transition resolution of DAY_IN_MILLIS, times within a day read as relative spans and
     * older ones as a date, each with the time of day added.
     */
    public static CharSequence formatRelativeDateTime(Context context, long millis) {
        return DateUtils.getRelativeDateTimeString(context, millis, 0, DateUtils.DAY_IN_MILLIS, 0);
    }

    public static String formatTime(Context context, long millis) {
        java.text.DateFormat dateFormat = DateFormat.getTimeFormat(context);
        return dateFormat.format(new Date(millis));
    }
}
