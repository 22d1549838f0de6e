package de.elvebex.confluence.plugins.diary.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/***
 * Date and time of new entries, as they are written into the entries table.
 */
public class DateTime {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    private DateTime() {
    }

    public static String getCurrentDate(LocalDateTime now) {
        return now.format(DATE_FORMAT);
    }

    public static String getCurrentTime(LocalDateTime now) {
        return now.format(TIME_FORMAT);
    }
}
