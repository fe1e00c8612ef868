/*
 * Returns the current year, ISO date (yyyy-MM-dd) and date-time (yyyy-MM-dd HH:mm:ss) from the
 * system clock in the default time zone.
 */
package io.v.nutz.base.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtil {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static int getYear() {
        return LocalDate.now().getYear();
    }

    public static String getDate() {
        return LocalDate.now().toString();
    }

    public static String getDateTime() {
        return LocalDateTime.now().format(DATE_TIME);
    }
}
