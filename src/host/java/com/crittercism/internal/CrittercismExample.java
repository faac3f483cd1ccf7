// The README's example for the bundled crash-reporting SDK part; not a test: run it with
// `./start com.crittercism.internal.CrittercismExample`. It wires Settings, a DataStore per record type, the
// two trackers on the Application, a SendScheduler per store that posts each batch as JSON, and a
// NetworkStateCallback; drives an activity through start/resume/stop; and prints what the collector received
// and which records the stores kept. The collector is the example's own server on 127.0.0.1, or the one the
// COLLECTOR_URL environment variable names.
package com.crittercism.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

@RunWith(RobolectricTestRunner.class)
public class CrittercismExample {
    /**
     * Trackers hand their work to this single thread; settle() waits on it by submitting an empty
     * task, which runs only after every task queued before it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * All senders share this one scheduling thread; run() ends it with shutdownNow, which drops
     * any sends still scheduled.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final List<SendScheduler> senders = new ArrayList<>();
    /**
     * Maps each sender to its store so that printKept can show each store's batch, as a
     * SendScheduler's store is not read back from it.
     */
    private final Map<SendScheduler, DataStore<?>> stores = new HashMap<>();
    /**
     * Each sender's listener adds one line here per answer; printSent drains and prints them.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private Collector collector;

    @Test
    public void run() throws Exception {
        collector = new Collector();
        String given = System.getenv("COLLECTOR_URL");
        // The local collector is started either way, but when COLLECTOR_URL is set the requests go
        // elsewhere and its queue stays empty.
        String url = given != null ? given : collector.url();
        Application app = RuntimeEnvironment.getApplication();

        Settings settings = new Settings();
        settings.set(Settings.APP_LOAD_DURATION, 850f);
        // Created here and handed to each SendScheduler below as its enabled and interval keys.
        Settings.BooleanKey sendingEnabled = new Settings.BooleanKey("sendingEnabled", true);
        Settings.LongKey sendInterval = new Settings.LongKey("sendIntervalMillis", 1000);

        DataStore<AppLoadMetric> appLoads = new DataStore<>();
        DataStore<LifecycleEvent> events = new DataStore<>();
        new AppLaunchTracker(app, executor, appLoads, new AppLoadMetric(), settings, false,
                new ViewLoadTracker(), new Date());
        new LifecycleEventTracker(app, executor, events, settings);

        // The request holds an object with one key, "records", whose value is the list that json()
        // builds from the batch.
        RequestBuilder builder = new RequestBuilder(url, "example-app") {
            @Override
            public HttpRequest buildRequest(AgentConfig config, List<? extends PendingRecord> records)
                    throws IOException {
                return HttpRequest.createJsonPost(new URL(baseUrl), appId,
                        new JSONObject(Collections.singletonMap("records", json(records))));
            }
        };
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Each store gets its own sender, and both share one builder, one timer thread and one
        // network thread.
        addSender("app loads", appLoads, builder, settings, sendingEnabled, sendInterval, cm);
        addSender("lifecycle events", events, builder, settings, sendingEnabled, sendInterval, cm);

        // The status is printed only for the local collector, because this code does not set what
        // another collector answers.
        System.out.println("collector at " + url + (given != null ? "" : " answers " + collector.status));
        runActivity();
        printSent();
        printKept();

        // The current network is kept so that it can be put back after the offline round.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, each sender should leave its records in the store; the 503 makes
        // any request that still reaches the local collector fail.
        shadowOf(cm).setActiveNetworkInfo(null);
        collector.status = 503;
        System.out.println("\nnetwork lost" + (given != null ? "" : "; collector answers " + collector.status));
        runActivity();
        printSent();
        printKept();
        // Putting the network back does not call the callbacks here, so the loop below calls
        // onAvailable on each registered one, as a reconnect would.
        shadowOf(cm).setActiveNetworkInfo(online);
        System.out.println("network back: NetworkStateCallback schedules the waiting records");
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(cm.getActiveNetwork());
        settle();
        printSent();
        printKept();

        collector.stop();
        executor.shutdown();
        // The other two executors use shutdown, so work already queued on them still runs.
        timer.shutdownNow();
        network.shutdown();
    }

    private void addSender(String name, DataStore<?> store, RequestBuilder builder, Settings settings,
                           Settings.BooleanKey enabledKey, Settings.LongKey intervalKey, ConnectivityManager cm) {
        SendScheduler sender = new SendScheduler(new AgentConfig(), timer, network, store, builder, name,
                settings, enabledKey, intervalKey);
        sender.connectivityManager = cm;
        // An answer line holds the error when there is one and otherwise the status code, as in
        // "app loads answered 200".
        sender.listener = response -> answers.add(name + " answered "
                + (response.error != null ? response.error : response.statusCode));
        sender.setSuspended(false);
        // One callback per sender; these are the callbacks that run() calls by hand when the
        // network comes back.
        cm.registerDefaultNetworkCallback(new NetworkStateCallback(sender));
        senders.add(sender);
        stores.put(sender, store);
    }

    private void runActivity() throws Exception {
        // setup() runs create, start and resume; pause and stop follow, and the activity is never
        // destroyed.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        System.out.println("activity started, resumed, paused, stopped");
        settle();
    }

    /** Waits until the trackers' records are stored and no sender has a send scheduled or in flight. */
    private void settle() throws Exception {
        // The empty task completes only after the trackers' earlier tasks, so their records are in
        // the stores once get() returns.
        executor.submit(() -> { }).get();
        // Polls every 50 ms, with no time limit, until each of the sender's three futures is null
        // or done.
        for (SendScheduler sender : senders)
            while (!done(sender.scheduledSend) || !done(sender.sendFuture) || !done(sender.retryFuture))
                Thread.sleep(50);
        // The same empty-task wait on the timer lets anything it was running finish.
        timer.submit(() -> { }).get();
    }

    private static boolean done(Future<?> future) {
        return future == null || future.isDone();
    }

    private void printSent() {
        // Whether something was sent is judged from the answers, which arrive even when the
        // collector is not the local one.
        if (answers.isEmpty())
            System.out.println("  nothing sent");
        // Polling drains the queue, so each request is printed only once.
        for (Collector.Request request; (request = collector.received.poll()) != null; )
            System.out.println("  collector received " + request.body);
        for (String answer; (answer = answers.poll()) != null; )
            System.out.println("  " + answer);
    }

    private void printKept() {
        for (SendScheduler sender : senders)
            System.out.println("  kept: " + sender + " " + new JSONArray(json(stores.get(sender).getBatch())));
    }

    /**
     * Any record that is not an AppLoadMetric is cast to LifecycleEvent, so another record type
     * throws ClassCastException here.
     */
    private static List<Map<String, Object>> json(List<? extends PendingRecord> records) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (PendingRecord record : records) {
            Map<String, Object> map = new HashMap<>();
            if (record instanceof AppLoadMetric) {
                map.put("type", "APP_LOAD");
                // An AppLoadMetric becomes {"type":"APP_LOAD","duration":d}, and a LifecycleEvent
                // becomes its type's enum name with its context.
                map.put("duration", ((AppLoadMetric) record).duration);
            } else {
                map.put("type", ((LifecycleEvent) record).type.name());
                map.put("context", ((LifecycleEvent) record).context);
            }
            list.add(map);
        }
        return list;
    }
}
