/*
 * Tests the app launch tracker and the lifecycle event tracker against Robolectric activities. A
 * direct executor makes store writes happen on the test thread before the asserts run.
 * launchTracker builds an AppLaunchTracker whose view-load tracker only counts its start calls.
 * runActivity drives one activity through setup (which includes a resume), then pause, resume,
 * pause and stop, so each run has two resumes and ends stopped.
 */
package com.crittercism.internal;

import static com.crittercism.internal.LifecycleEvent.EventType.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTrackersTest {
    /**
     * JUnit makes a new instance for each test, so the settings, both stores and the counter start
     * fresh every time.
     */
    final Settings settings = new Settings();
    final DataStore<AppLoadMetric> metrics = new DataStore<>();
    final DataStore<LifecycleEvent> events = new DataStore<>();
    int loadsStarted;

    AppLaunchTracker launchTracker(boolean deferred) {
        ViewLoadTracker load = new ViewLoadTracker() {
            @Override
            public void start(Date date) {
                loadsStarted++;
            }
        };
        return new AppLaunchTracker(RuntimeEnvironment.getApplication(), MoreExecutors.newDirectExecutorService(),
                metrics, new AppLoadMetric(), settings, deferred, load, new Date());
    }

    void runActivity() {
        Robolectric.buildActivity(Activity.class).setup().pause().resume().pause().stop();
    }

    @Test
    public void firstResumeStoresMetricWithSettingsDurationAndStartsViewLoadOnce() {
        settings.set(Settings.APP_LOAD_DURATION, 1.5f);
        launchTracker(false);
        runActivity();
        assertEquals(1, metrics.getBatch().size());
        // The duration comes from the APP_LOAD_DURATION setting (1.5). Despite two resumes, only
        // one metric is stored and the view load starts once.
        assertEquals(1.5f, metrics.getBatch().get(0).duration, 0);
        assertEquals(1, loadsStarted);
    }

    @Test
    public void disabledAppLoadStoresNothing() {
        settings.set(Settings.APP_LOAD_ENABLED, false);
        launchTracker(false);
        runActivity();
        assertTrue(metrics.getBatch().isEmpty());
    }

    @Test
    public void deferredMetricHeldUntilDeferralEndsAfterResume() {
        AppLaunchTracker tracker = launchTracker(true);
        // With deferral on, setup resumes the activity, but nothing is stored until
        // onDeferralEnded is called.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(metrics.getBatch().isEmpty());
        tracker.onDeferralEnded();
        assertEquals(1, metrics.getBatch().size());
    }

    @Test
    public void lifecycleEventsStoredWhenEnabled() {
        new LifecycleEventTracker(RuntimeEnvironment.getApplication(), MoreExecutors.newDirectExecutorService(),
                events, settings);
        runActivity();
        List<LifecycleEvent> stored = events.getBatch();
        // One run stores three events: foregrounded first, then one VIEW naming the activity
        // class, then an APP_STATE event for backgrounded at stop.
        assertEquals(3, stored.size());
        assertEquals("foregrounded", stored.get(0).context.optString("event"));
        assertEquals(VIEW, stored.get(1).type);
        assertEquals(Activity.class.getName(), stored.get(1).context.optString("viewName"));
        assertEquals(APP_STATE, stored.get(2).type);
        assertEquals("backgrounded", stored.get(2).context.optString("event"));

        // The store is cleared between phases so each count reflects one run. With app-state
        // events off only the VIEW event remains; with view events off only the two app-state
        // events remain.
        events.delete(stored);
        settings.set(Settings.APP_STATE_EVENTS_ENABLED, false);
        runActivity();
        assertEquals(VIEW, events.getBatch().get(0).type);
        assertEquals(1, events.getBatch().size());

        events.delete(events.getBatch());
        settings.set(Settings.APP_STATE_EVENTS_ENABLED, true);
        settings.set(Settings.VIEW_EVENTS_ENABLED, false);
        runActivity();
        assertEquals(2, events.getBatch().size());
        assertEquals(APP_STATE, events.getBatch().get(1).type);
    }
}
