package com.crittercism.internal;

/**
 * The app's launch; its duration is filled in from the settings when it is stored.
 */
public final class AppLoadMetric extends PendingRecord {
    public float duration;
}
