/*
 * Tests how QueuedEventSender buffers, throttles and sends events. Each test adds events, then
 * writes the queue to the "Melvalor-events" file and reads it back to see what is still waiting.
 * Delivery is checked against the stub server. Before each test the shared sender's configuration
 * is refreshed and a new queue is built. Send failures reach the failures list through a weak
 * callback, so one test can wait for a failure and then inspect what was kept.
 */
package com.melvalor.android.internal;

import com.melvalor.android.internal.util.Persistence;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class QueuedEventSenderTest extends HostTest {
    private QueuedEventSender queue;
    private final List<Exception> failures = new ArrayList<>();
    /**
     * The queue holds this callback only through a WeakReference, so the field must keep a strong
     * reference to the lambda; if it were collected, failures would stay empty and the tests that
     * wait on it would never finish.
     */
    private final Sender.FailureCallback onFailure = (sender, id, response, exception) -> failures.add(exception);

    @Before
    public void newQueue() {
        DependencyManager.getSender().updateConfig();
        queue = new QueuedEventSender();
        queue.weakFailureCallback = new WeakReference<>(onFailure);
    }

    /**
     * The timestamp is set explicitly because throttling groups events by it. Events that share a
     * timestamp fall into the same interval.
     */
    private static JSONObject event(int i, long timestamp) throws Exception {
        return new JSONObject().put("action", "a" + i).put("timestamp", timestamp);
    }

    /**
     * Each call saves and then reloads, so it shows the queue's contents at that moment.
     */
    private JSONArray saved() {
        queue.saveToFile();
        return Persistence.loadJSONArrayFromFile("Melvalor-events");
    }

    @Test
    public void throttleDropsEventsOverTheLimitInAnInterval() throws Exception {
        long now = System.currentTimeMillis();
        // All 52 events share one timestamp, so they fall in one interval; 50 are kept and 2 are
        // dropped.
        for (int i = 0; i < 52; i++) {
            queue.addEvent(event(i, now));
        }
        assertEquals(50, saved().length());
        // An event 10001 ms after the others is still accepted, taking the saved count from 50 to
        // 51.
        queue.addEvent(event(52, now + 10001));
        assertEquals(51, saved().length());
    }

    @Test
    public void queueKeepsTheNewestEventsUpToItsLimit() throws Exception {
        // The cap is set on the SERVER layer, and the queue only sees it after its own
        // updateConfig.
        DependencyManager.getConfig().setConfiguration(new JSONObject("{\"maxEventsInQueue\": 5}"),
                Config.ConfigurationLayer.SERVER);
        queue.updateConfig();
        for (int i = 0; i < 8; i++) {
            queue.addEvent(event(i, System.currentTimeMillis()));
        }
        assertEquals(5, saved().length());
        // With 8 events and a cap of 5, the oldest 3 (a0 to a2) are dropped, so a3 comes first.
        assertEquals("a3", saved().getJSONObject(0).getString("action"));
    }

    @Test
    public void aRequestCarriesAtMostFiftyEvents() throws Exception {
        // The throttle is raised above 60 so that no event is dropped on the way in and only the
        // per-request batch size limits sending.
        DependencyManager.getConfig().setConfiguration(new JSONObject("{\"eventThrottleLimit\": 100}"),
                Config.ConfigurationLayer.SERVER);
        queue.updateConfig();
        for (int i = 0; i < 60; i++) {
            queue.addEvent(event(i, System.currentTimeMillis()));
        }
        queue.startSendingQueuedEvents();
        shadowOf(getMainLooper()).idle();
        // After one send and an idle main looper, 10 of the 60 events are still saved, so the
        // first request took 50; the rest arrive later.
        assertEquals(10, saved().length());
        await(() -> server.events.size() == 60);
    }

    @Test
    public void connectionFailureRequeuesTheBatch() throws Exception {
        // With the server stopped, the send fails with one failure for the whole batch, and both
        // events stay queued in their original order.
        server.stop();
        queue.addEvent(event(0, System.currentTimeMillis()));
        queue.addEvent(event(1, System.currentTimeMillis()));
        queue.startSendingQueuedEvents();
        await(() -> failures.size() == 1);
        assertEquals(2, saved().length());
        assertEquals("a0", saved().getJSONObject(0).getString("action"));
    }

    @Test
    public void eventsTheServerRejectsAreDropped() throws Exception {
        // Pointing urlEvents at an unknown path on the SDKSTATE layer makes the server reject the
        // request; the sender must reread its config to use the new URL.
        DependencyManager.getConfig().setConfiguration(new JSONObject().put("urlEvents", server.url() + "/nowhere"),
                Config.ConfigurationLayer.SDKSTATE);
        DependencyManager.getSender().updateConfig();
        queue.addEvent(event(0, System.currentTimeMillis()));
        queue.startSendingQueuedEvents();
        await(() -> failures.size() == 1);
        // A rejected event is not requeued, unlike the connection failure above.
        assertEquals(0, saved().length());
    }

    @Test
    public void savedEventsAreSentAfterARestart() throws Exception {
        queue.addEvent(event(0, System.currentTimeMillis()));
        queue.addEvent(event(1, System.currentTimeMillis()));
        queue.saveToFile();

        // The new instance receives no events directly; both come from the file saved just before,
        // and the check on index 1 shows their order is kept.
        QueuedEventSender restarted = new QueuedEventSender();
        restarted.startSendingQueuedEvents();
        await(() -> server.events.size() == 2);
        assertEquals("a1", server.events.get(1).getString("action"));
    }
}
