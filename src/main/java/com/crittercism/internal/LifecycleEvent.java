/*
 * A pending record of an app state change or view event; its type and JSON context are fixed when
 * it is built.
 */
package com.crittercism.internal;

import org.json.JSONObject;

/**
 * An app state change or a view event, with its context.
 */
public final class LifecycleEvent extends PendingRecord {
    public enum EventType {
        APP_STATE, VIEW
    }

    public enum ViewEventType {
        /**
         * The only view event type; value holds its fixed numeric code.
         */
        ACTIVITY_STARTED(1);

        public final int value;

        ViewEventType(int value) {
            this.value = value;
        }
    }

    public final EventType type;
    public final JSONObject context;

    public LifecycleEvent(EventType type, JSONObject context) {
        this.type = type;
        this.context = context;
    }
}
