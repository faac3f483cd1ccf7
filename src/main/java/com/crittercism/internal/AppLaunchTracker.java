package com.crittercism.internal;

import android.app.Application;
import android.support.annotation.NonNull;

import java.util.Date;
import java.util.concurrent.ExecutorService;

/**
 * Submits the pending app load metric on the first resume once any deferral has ended.
 */
public final class AppLaunchTracker extends LifecycleTracker {
    /**
     * Executor on which to dispatch all work.
     */
    private final ExecutorService executor;

    /**
     * Where to deliver and store our AppLoadMetric.
     */
    private final DataStore<AppLoadMetric> metricSink;

    /**
     * A metric that has been recorded but still needs to be sent.
     */
    private AppLoadMetric pendingMetric;

    /**
     * True while submission of the metric is deferred.
     */
    private boolean deferred;

    /**
     * Where to check whether App Load Tracking is enabled.
     */
    private Settings settings;

    /**
     * View load to start on the first resume.
     */
    private ViewLoadTracker pendingLoad;

    /**
     * Start date handed to the pending view load.
     */
    private Date pendingStart;

    public AppLaunchTracker(@NonNull Application app, @NonNull ExecutorService executorService,
                            @NonNull DataStore<AppLoadMetric> metricSink,
                            @NonNull AppLoadMetric pendingMetric,
                            @NonNull Settings settings, boolean deferred,
                            @NonNull ViewLoadTracker pendingLoad,
                            Date pendingStart
    ) {
        super(app);
        this.executor = executorService;
        this.metricSink = metricSink;
        this.pendingMetric = pendingMetric;
        this.deferred = deferred;
        this.settings = settings;
        this.pendingLoad = pendingLoad;
        this.pendingStart = pendingStart;

        register();
    }

    /**
     * Submits the pending metric and starts the pending view load unless submission is deferred.
     */
    @Override
    public synchronized void onResumed() {
        if (!deferred) {
            submitPendingMetric();

            if (pendingLoad != null) {
                if (pendingStart != null) {
                    pendingLoad.start(pendingStart);
                }

                pendingLoad = null;
                pendingStart = null;
            }
        }
    }

    /**
     * Handles submission mechanics for the pending metric if one exists.
     */
    private void submitPendingMetric() {
        final AppLoadMetric metric = pendingMetric;
        // Queue the event to dispatch when convenient
        if (metric != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // store only if App Load tracking is enabled
                    if (settings.get(Settings.APP_LOAD_ENABLED)) {
                        metric.duration = settings.get(Settings.APP_LOAD_DURATION);

                        metricSink.add(metric);
                    }
                }
            });

            pendingMetric = null;
        }
    }

    /**
     * Ends the deferral.
     */
    public synchronized void onDeferralEnded() {
        // mark deferral cleared
        deferred = false;

        // if resume has already happened we have to submit now rather than waiting
        if (resumed) {
            submitPendingMetric();
        }
    }
}
