package com.torravio.common;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Stand-in for the platform's dates: the expiry that marks a current row, and today's date.
 */
public final class ApplicationDates {

    public static final Timestamp DEFAULT_EXPIRY_TIMESTAMP = Timestamp.valueOf("2999-12-31 00:00:00");

    public static final Date DEFAULT_EXPIRY_DATE = Date.valueOf("2999-12-31");

    private ApplicationDates() {
    }

    public static Date getDBDate() {
        return new Date(System.currentTimeMillis());
    }
}
