package com.quavonix.util;

import java.util.Date;

/**
 * The current time, or a fixed time when built with a date.
 */
public class Clock {
    private static Clock instance;

    private final Date fixedDate;

    public Clock() {
        this(null);
    }

    public Clock(Date date) {
        this.fixedDate = date;
    }

    public static Clock getInstance() {
        if (instance == null) {
            instance = new Clock();
        }
        return instance;
    }

    public Date now() {
        return fixedDate != null ? fixedDate : new Date();
    }

    public boolean isAfter(Date date) {
        return now().after(date);
    }
}
