package com.crittercism.internal;

import java.util.Date;

/**
 * A view load being measured from the date it is started with.
 */
public class ViewLoadTracker {
    Date startDate;

    public synchronized void start(Date date) {
        startDate = date;
    }
}
