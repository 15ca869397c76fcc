/*
 * Provides four shared Joda formatters for order times and dates through static getters, so every
 * screen prints them with the same patterns.
 */
package com.pelvalin.taxi.client.infrastructure;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Formatters for order and message times. Joda formatters are immutable, so one instance each is
 * shared.
 */
public abstract class FormatUtil {

    /**
     * HH is the 24-hour clock, so an afternoon hour such as 2 prints as 14, with no AM/PM marker.
     */
    private static final DateTimeFormatter ORDER_TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm");
    private static final DateTimeFormatter ORDER_DATE_FORMATTER = DateTimeFormat.forPattern("dd.MM.yyyy");
    /**
     * Day and month only, for places where the year is left out.
     */
    private static final DateTimeFormatter ORDER_DATE_SHORT_FORMATTER = DateTimeFormat.forPattern("dd.MM");
    private static final DateTimeFormatter ORDER_DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");

    public static DateTimeFormatter getOrderTimeFormatter() {
        return ORDER_TIME_FORMATTER;
    }

    public static DateTimeFormatter getOrderDateFormatter() {
        return ORDER_DATE_FORMATTER;
    }

    public static DateTimeFormatter getOrderDateShortFormatter() {
        return ORDER_DATE_SHORT_FORMATTER;
    }

    public static DateTimeFormatter getOrderDateTimeFormatter() {
        return ORDER_DATE_TIME_FORMATTER;
    }
}
