/*
 * Tests SendScheduler end to end against a local Collector server. Records added to a DataStore go
 * out as one batch after the interval, and the response decides whether the batch is deleted or
 * kept. The anonymous RequestBuilder posts only the record count. It reads the volatile url and
 * failBuild fields, so a test can redirect or break it mid-run. The listener pushes each
 * HttpResponse into a queue. keptAfterResponse waits on that queue, then on the send future, then
 * on the timer thread, so the store work that follows a response is finished before the records
 * are counted.
 */
package com.crittercism.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class SendSchedulerTest {
    final Settings settings = new Settings();
    /**
     * Test-only keys: sending is enabled by default, and the interval is 300; the tests' waits
     * (nothing within 200 ms, a post within 5000 ms) fit a 300 ms interval.
     */
    final Settings.BooleanKey enabledKey = new Settings.BooleanKey("sendEnabled", true);
    final Settings.LongKey intervalKey = new Settings.LongKey("sendInterval", 300);
    final DataStore<AppLoadMetric> store = new DataStore<>();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    final BlockingQueue<HttpResponse> responses = new LinkedBlockingQueue<>();
    Collector collector;
    /**
     * Both are volatile because the builder reads them on the sender's thread while the test
     * thread changes them.
     */
    volatile String url;
    volatile boolean failBuild;
    SendScheduler sender;

    @Before
    public void setUp() throws IOException {
        collector = new Collector();
        url = collector.url();
        RequestBuilder builder = new RequestBuilder(null, "app") {
            @Override
            public HttpRequest buildRequest(AgentConfig config, List<? extends PendingRecord> records)
                    throws IOException {
                if (failBuild)
                    throw new IOException("no request");
                return HttpRequest.createJsonPost(new URL(url), appId,
                        new JSONObject(Collections.singletonMap("records", records.size())));
            }
        };
        sender = new SendScheduler(new AgentConfig(), timer, Executors.newSingleThreadExecutor(), store,
                builder, "test", settings, enabledKey, intervalKey);
        sender.listener = responses::add;
        // Sends can only run once the scheduler is unsuspended; a later test suspends it again to
        // check that nothing goes out.
        sender.setSuspended(false);
    }

    @After
    public void tearDown() {
        // Stopping the server and the timer thread keeps one test from leaking into the next.
        collector.stop();
        timer.shutdownNow();
    }

    String post(long waitMillis) throws InterruptedException {
        // Returns the next posted body, or null if none arrives within waitMillis; a wait of 0
        // returns at once.
        Collector.Request request = collector.received.poll(waitMillis, TimeUnit.MILLISECONDS);
        return request == null ? null : request.body;
    }

    /** Waits for the send's response and the store's work after it; returns how many records stay. */
    int keptAfterResponse() throws Exception {
        assertNotNull(responses.poll(5, TimeUnit.SECONDS));
        // sendFuture is read fresh on each pass; the loop ends once no send is pending or the
        // pending one has finished.
        for (Future<?> send; (send = sender.sendFuture) != null && !send.isDone(); )
            Thread.sleep(10);
        // An empty task on the single-thread timer runs only after the tasks already queued there,
        // so get() waits for them.
        timer.submit(() -> { }).get();
        return store.getBatch().size();
    }

    @Test
    public void dataAvailableSendsOneBatchAfterTheIntervalDeletedOn2xxAnd4xx() throws Exception {
        store.add(new AppLoadMetric());
        store.add(new AppLoadMetric());
        // Nothing is posted within 200 ms, then both records arrive in a single request after the
        // interval.
        assertNull(post(200));
        assertEquals("{\"records\":2}", post(5000));
        assertEquals(0, keptAfterResponse());
        // After the 2xx the store is empty, so no further send happens.
        assertNull(post(500));

        // A 400 also deletes the batch.
        collector.status = 400;
        store.add(new AppLoadMetric());
        assertEquals("{\"records\":1}", post(5000));
        assertEquals(0, keptAfterResponse());
    }

    @Test
    public void batchKeptOn5xxAndOnTimeout() throws Exception {
        // A 503 keeps the record for a later send.
        collector.status = 503;
        store.add(new AppLoadMetric());
        assertNotNull(post(5000));
        assertEquals(1, keptAfterResponse());

        // This server socket never accepts or answers, so the request gets no reply and ends in a
        // timeout; the old record and the new one both stay (2).
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            store.add(new AppLoadMetric());
            assertEquals(2, keptAfterResponse());
        }
    }

    @Test
    public void disablingSchedulesNoNewSendNothingSentWhileSuspendedOrOffline() throws Exception {
        store.add(new AppLoadMetric());
        settings.set(enabledKey, false);
        assertNotNull(post(5000)); // scheduled before disabling: still goes out
        assertEquals(0, keptAfterResponse());
        // While sending is disabled, new data schedules nothing; re-enabling sends the pending
        // record.
        store.add(new AppLoadMetric());
        assertNull(post(600));
        settings.set(enabledKey, true);
        assertNotNull(post(5000));
        assertEquals(0, keptAfterResponse());

        // Suspension holds data back in the same way until it is lifted.
        sender.setSuspended(true);
        store.add(new AppLoadMetric());
        assertNull(post(600));
        sender.setSuspended(false);
        assertNotNull(post(5000));
        assertEquals(0, keptAfterResponse());

        ConnectivityManager cm = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The sender is given this ConnectivityManager so the shadow can report that no network is
        // active.
        sender.connectivityManager = cm;
        shadowOf(cm).setActiveNetworkInfo(null);
        collector.status = 503;
        store.add(new AppLoadMetric());
        assertNull(post(600));
        shadowOf(cm).setActiveNetworkInfo(network);
        NetworkStateCallback callback = new NetworkStateCallback(sender);
        // onAvailable after the network returns sends the pending record; with status 503 that
        // record is kept (1), and a second onAvailable brings no post within 600 ms.
        callback.onAvailable(null);
        assertNotNull(post(5000));
        assertEquals(1, keptAfterResponse());
        callback.onAvailable(null);
        assertNull(post(600));
    }

    @Test
    public void intervalChangeApplies() throws Exception {
        // With a 1500 ms interval the second record is not posted within 1000 ms, but it is posted
        // within the following 5000 ms.
        settings.set(intervalKey, 1500L);
        store.add(new AppLoadMetric());
        assertNotNull(post(5000));
        assertEquals(0, keptAfterResponse());
        store.add(new AppLoadMetric());
        assertNull(post(1000));
        assertNotNull(post(5000));
    }

    @Test
    public void failingRequestBuilderDeletesTheBatch() throws Exception {
        // When buildRequest throws, the batch is deleted, not retried: the store empties and
        // nothing is posted. The loop polls up to 100 times at 50 ms each.
        failBuild = true;
        store.add(new AppLoadMetric());
        for (int i = 0; i < 100 && !store.getBatch().isEmpty(); i++)
            Thread.sleep(50);
        assertTrue(store.getBatch().isEmpty());
        assertNull(post(0));
    }
}
