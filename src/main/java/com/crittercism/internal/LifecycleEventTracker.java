/*
 * Turns app foreground and background transitions and activity starts into LifecycleEvent records
 * added to a DataStore. Each callback only queues a task on the executor. The settings check and
 * the building of the event run later on the executor thread, so they use the settings current
 * when the task runs, not when the callback fired. APP_STATE_EVENTS_ENABLED gates foreground and
 * background events, and VIEW_EVENTS_ENABLED gates activity starts.
 */
package com.crittercism.internal;

import android.app.Activity;
import android.app.Application;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Captures lifecycle events.
 */
public final class LifecycleEventTracker extends LifecycleTracker {
    /**
     * Executor for all event operations.
     */
    private ExecutorService executor;

    /**
     * We submit lifecycle events to be stored/sent.
     */
    private DataStore<LifecycleEvent> eventSink;

    /**
     * Used to determine if lifecycle event tracking is enabled.
     */
    private Settings settings;

    public LifecycleEventTracker(Application app,
                                 ExecutorService executorService,
                                 DataStore<LifecycleEvent> eventSink,
                                 Settings settings) {
        super(app);

        this.executor = executorService;
        this.eventSink = eventSink;
        this.settings = settings;

        // Called after all fields are assigned, so callbacks enabled by registration find the
        // executor, sink and settings already set.
        register();
    }

    @Override
    public void onForegrounded() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (settings.get(Settings.APP_STATE_EVENTS_ENABLED)) {
                    Map<String, Object> context = new HashMap<String, Object>();
                    // The JSON body is a single "event" field, here {"event":"foregrounded"},
                    // under the APP_STATE event type.
                    context.put("event", "foregrounded");
                    eventSink.add(new LifecycleEvent(LifecycleEvent.EventType.APP_STATE,
                            new JSONObject(context)));
                }
            }
        });
    }

    @Override
    public void onBackgrounded() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (settings.get(Settings.APP_STATE_EVENTS_ENABLED)) {
                    Map<String, Object> context = new HashMap<String, Object>();
                    context.put("event", "backgrounded");
                    eventSink.add(new LifecycleEvent(LifecycleEvent.EventType.APP_STATE,
                            new JSONObject(context)));
                }
            }
        });
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (settings.get(Settings.VIEW_EVENTS_ENABLED)) {
                    // Uses the fully qualified name of the runtime class, so an activity subclass
                    // is reported under its own name.
                    String viewNameString = activity.getClass().getName();
                    int type = LifecycleEvent.ViewEventType.ACTIVITY_STARTED.value;
                    Map<String, Object> context = new HashMap<String, Object>();
                    // Stores the enum value minus one, so a value of N is recorded as N - 1.
                    context.put("event", type - 1);
                    context.put("viewName", viewNameString);
                    LifecycleEvent event = new LifecycleEvent(LifecycleEvent.EventType.VIEW,
                            new JSONObject(context));
                    eventSink.add(event);
                }
            }
        });
    }
}
