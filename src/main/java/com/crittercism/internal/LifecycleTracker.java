package com.crittercism.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the Application's activities: whether one is resumed, and when the app comes to the
 * foreground (its first activity starts) or goes to the background (its last one stops).
 * Subclasses override the hooks they need; by default the hooks do nothing.
 */
public abstract class LifecycleTracker {
    private final Application app;

    /**
     * True while an activity is resumed.
     */
    volatile boolean resumed;

    /**
     * Activities started and not yet stopped.
     */
    private int startedActivities;

    private final Application.ActivityLifecycleCallbacks callbacks =
            new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            if (startedActivities++ == 0) {
                onForegrounded();
            }
            LifecycleTracker.this.onActivityStarted(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumed = true;
            onResumed();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumed = false;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (startedActivities > 0 && --startedActivities == 0) {
                onBackgrounded();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    protected LifecycleTracker(Application app) {
        this.app = app;
    }

    /**
     * Registers this tracker for the Application's activity lifecycle callbacks.
     */
    public void register() {
        app.registerActivityLifecycleCallbacks(callbacks);
    }

    /**
     * An activity was resumed.
     */
    protected void onResumed() {
    }

    /**
     * The app's first activity started.
     */
    protected void onForegrounded() {
    }

    /**
     * The app's last started activity stopped.
     */
    protected void onBackgrounded() {
    }

    /**
     * An activity started.
     */
    protected void onActivityStarted(Activity activity) {
    }
}
