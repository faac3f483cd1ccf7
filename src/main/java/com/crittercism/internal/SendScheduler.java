package com.crittercism.internal;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class SendScheduler implements DataStore.DataListener {
    /**
     * Used for sending using the configured interval.
     */
    final ScheduledExecutorService scheduler;

    /**
     * If this is non-null, it indicates that a send attempt is scheduled.
     */
    public volatile ScheduledFuture scheduledSend;

    /**
     * If this is non-null, it indicates that a network request is in flight.
     */
    public volatile Future sendFuture;

    /**
     * Is data sending enabled?  If true, the SendScheduler will deliver data.
     */
    private boolean enabled = false;

    /**
     * Set to true when conditions are not suitable for sending.
     */
    private boolean suspended = true;

    /**
     * Interval between sends
     */
    private long intervalMillis;

    /**
     * Whether sending over networks other than wifi is allowed.
     */
    public boolean cellularAllowed = true;

    /** Name of this sender, for logging. */
    private String name;

    private final ExecutorService executor;
    DataStore dataStore;
    private RequestBuilder requestFactory;
    private long lastSendTime = 0;
    public ConnectivityManager connectivityManager;
    public Object lock;
    public ResponseListener listener;
    public volatile Future retryFuture;
    private AgentConfig config;

    /**
     * Set when the store reports new data; cleared when a batch is taken.
     */
    volatile boolean dataPending = false;

    public interface ResponseListener {
        void onResponse(HttpResponse response);
    }

    public SendScheduler(AgentConfig config, ScheduledExecutorService scheduler,
                         ExecutorService executor, DataStore dataStore,
                         RequestBuilder builder, String name, Settings settings,
                         Settings.BooleanKey enabledKey, Settings.LongKey intervalKey
    ) {
        this.config = config;
        this.scheduler = scheduler;
        this.executor = executor;
        this.dataStore = dataStore;
        this.requestFactory = builder;
        this.dataStore.addListener(this);

        // get settings
        this.intervalMillis = settings.get(intervalKey);
        this.enabled = settings.get(enabledKey);

        this.name = name;
        settings.listeners.add(new SettingsListener(enabledKey, intervalKey));
    }

    @Override
    public void onDataAvailable() {
        dataPending = true;
        scheduleSend();
    }

    final class SettingsListener implements Settings.SettingsChangeListener {
        private Settings.BooleanKey enabledKey;
        private Settings.LongKey intervalKey;

        public SettingsListener(Settings.BooleanKey enabledKey, Settings.LongKey intervalKey) {
            this.enabledKey = enabledKey;
            this.intervalKey = intervalKey;
        }

        @Override
        public void onSettingChanged(Settings newSettings, String name) {
            if (enabledKey.getName().equals(name)) {
                setSendingEnabled(newSettings.get(enabledKey));
            } else if (intervalKey.getName().equals(name)) {
                long newIntervalMillis = newSettings.get(intervalKey);
                setIntervalMillis(newIntervalMillis, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Schedule a send attempt if necessary
     *
     * @return a future indicating when the send attempt is expected to occur, or
     * null if no send was scheduled.
     */
    public synchronized Future scheduleSend() {
        Future sendResult = null;

        boolean hasScheduledAttempt = !isFinished(scheduledSend);
        boolean hasSendInFlight = !isFinished(sendFuture);

        if (enabled && !suspended && !hasScheduledAttempt && !hasSendInFlight) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    sendBatch();
                    scheduledSend = null;
                }
            };

            try {
                long delayMillis = computeDelayMillis();
                scheduledSend = scheduler.schedule(action, delayMillis, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException exc) {
                InternalLogger.error("Unable to schedule sending data", exc);
            }

            sendResult = scheduledSend;
        }

        return sendResult;
    }

    final synchronized void sendBatch() {
        // remember when we were last triggered
        lastSendTime = System.currentTimeMillis();

        /// don't send when suspended
        boolean canUploadNow = !suspended;

        // don't continue if network unavailable
        if (canUploadNow && (connectivityManager != null)) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            if (activeNetwork != null) {
                int type = activeNetwork.getType();
                if (!activeNetwork.isConnected()
                        || !(cellularAllowed || type == ConnectivityManager.TYPE_WIFI)) {
                    canUploadNow = false;
                }
            } else {
                canUploadNow = false;
            }
        }

        if (canUploadNow) {
            // grab a batch and clear dataPending before checking for data
            final List batch = dataStore.getBatch();
            dataPending = false;

            if (batch.size() != 0) {
                final HttpRequest request;

                try {
                    request = this.requestFactory.buildRequest(config, batch);
                } catch (IOException exc) {
                    // the request could not be built; remove the batch's records
                    for (Object rec : batch) {
                        PendingRecord pendingRecord = (PendingRecord) rec;
                        dataStore.delete(pendingRecord.getIdentifier());
                    }

                    return;
                }

                // we associate a future with our upload request
                this.sendFuture = this.executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        HttpResponse response = request.execute();

                        boolean deliverySuccessful =
                                response.statusCode >= 200 && response.statusCode < 300;
                        // server errors and timeouts leave the batch in the store so it is
                        // sent again; any other outcome removes it
                        boolean serverError = response.statusCode >= 500;
                        boolean httpTimeout =
                                response.error instanceof SocketTimeoutException;
                        final boolean deliveryRecoverable = serverError || httpTimeout;

                        if (deliverySuccessful || !deliveryRecoverable) {
                            retryFuture = scheduler.submit(new Runnable() {
                                @Override
                                public void run() {
                                    dataStore.delete(batch);
                                    retryFuture = null;
                                }
                            });
                        }

                        // notify the response listener
                        if (listener != null) {
                            listener.onResponse(response);
                        }

                        // we've finished sending
                        sendFuture = null;

                        // resume sending if appropriate
                        if (dataPending) {
                            scheduleSend();
                        }
                    }
                });
            }
        }
    }

    /**
     * Provide a new minimum interval between attempts to send records.
     *
     * @param interval the time period to elapse between send attempts
     */
    public synchronized void setIntervalMillis(long interval, TimeUnit units) {
        intervalMillis = units.toMillis(interval);
    }

    /**
     * Suspend or resume sending.
     */
    public synchronized void setSuspended(boolean shouldBeSuspended) {
        if (this.suspended != shouldBeSuspended) {
            this.suspended = shouldBeSuspended;

            if (!this.suspended) {
                // mark last sent as now
                this.lastSendTime = System.currentTimeMillis();

                // start sending if we haven't been
                this.scheduleSend();
            }
        }
    }

    /**
     * Enable or disable sending of data.
     */
    final synchronized void setSendingEnabled(boolean shouldBeEnabled) {
        if (this.enabled != shouldBeEnabled) {
            this.enabled = shouldBeEnabled;

            if (this.enabled) {
                this.scheduleSend();
            }
        }
    }

    // Compute the delay until a send interval should elapse.
    private synchronized long computeDelayMillis() {
        long delayMillis = intervalMillis;
        long timeSinceLastSend = System.currentTimeMillis() - lastSendTime;

        if (timeSinceLastSend > 0) {
            delayMillis -= timeSinceLastSend;

            if (delayMillis < 0) {
                delayMillis = 0;
            }
        }

        return delayMillis;
    }

    /**
     * Is the specified future finished?
     */
    private static boolean isFinished(@Nullable Future future) {
        return (future == null) || future.isDone();
    }

    @Override
    public String toString() {
        return name;
    }

}
