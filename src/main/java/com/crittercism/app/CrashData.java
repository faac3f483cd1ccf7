/*
 * Immutable record of one crash's name, reason and time; the constructor keeps the references as
 * given.
 */
package com.crittercism.app;

import java.util.Date;

/**
 * A crash: the exception's name, its reason and when it occurred.
 */
public final class CrashData {
    private final String name;
    private final String reason;
    private final Date timeOccurred;

    public CrashData(String name, String reason, Date timeOccurred) {
        this.name = name;
        this.reason = reason;
        this.timeOccurred = timeOccurred;
    }

    public String getName() {
        return name;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Hands back the stored Date itself, so mutating it changes this crash's time.
     */
    public Date getTimeOccurred() {
        return timeOccurred;
    }
}
