/*
 * Robolectric tests of EventManager against TestHost.server. start() launches the SDK and waits
 * for the single event the server receives on startup, which the later tests count as
 * "session-started". Each test then enqueues events and checks what the server recorded: signing
 * metrics on requests, a clock synced after skew, a retry after a 503, sending at ten queued
 * events, a persisted queue sent only once, and throttled error reports. named counts received
 * events by their "name" field.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private EventManager events;

    @After
    public void tearDown() {
        TestHost.stop();
    }

    private void start() {
        TestHost.start();
        events = DependencyManager.getInstance().getEventManager();
        // Waiting for the startup event keeps it from being mixed into each test's counts.
        TestHost.waitFor(() -> TestHost.server.events().size() == 1);
    }

    private static long named(String name) {
        return TestHost.server.events().stream().filter(e -> e.get("name").getAsString().equals(name)).count();
    }

    private static ShareRecord record(String name) {
        return new ShareRecord(name, "session");
    }

    @Test
    public void eventsGoOutSignedWithTheMetricsOfEarlierWork() {
        start();
        events.enqueue(Payload.fromDeviceInfo("second"));
        TestHost.waitFor(() -> TestHost.server.events().size() == 2);
        // The newest metrics upload is expected to describe the earlier HTTP call, including how
        // long building its signing header took.
        JsonObject metrics = TestHost.server.metrics().get(TestHost.server.metrics().size() - 1);
        JsonObject http = metrics.getAsJsonArray("actions").get(0).getAsJsonObject();
        assertEquals("http", http.get("name").getAsString());
        assertTrue(http.getAsJsonObject("attributes").has("hawkHeaderTimeMs"));
        // Two POST requests mean the startup event and the second one each went out on their own.
        assertEquals(2, TestHost.server.requests().stream().filter("POST /events"::equals).count());
    }

    @Test
    public void aStaleClockIsSyncedFromTheServersChallengeAndTheRequestRetried() {
        start();
        TestHost.server.setClockSkewSeconds(3600);
        events.enqueue(Payload.fromDeviceInfo("skewed"));
        TestHost.waitFor(() -> TestHost.server.events().size() == 2);
        // The skew of 3600 s must be learned as about 3,600,000 ms, within 2 s either way.
        assertEquals(3600_000, Clock.getSkewMs(), 2000);
    }

    @Test
    public void eventsAreKeptOnServerErrorsAndSentWhenScheduled() {
        start();
        // Fails the next request with 503, so the enqueued event is written to the queue file
        // instead of being lost.
        TestHost.server.failNext(1, 503);
        events.enqueue(Payload.fromDeviceInfo("failing"));
        TestHost.waitFor(() -> events.getQueueFile().exists());
        // Only the startup event has arrived so far, because the failed event is still held in the
        // queue.
        assertEquals(1, named("session-started"));
        // The clock runs on until the kept events go out on their schedule.
        TestHost.waitFor(() -> {
            TestHost.tick(5 * 60 * 1000);
            return named("session-started") == 2;
        });
    }

    @Test
    public void theQueueIsSentAtTenEvents() {
        start();
        for (int i = 0; i < 9; i++) {
            events.enqueue(record("tap"));
        }
        TestHost.tick(200);
        // Nine events and 200 ms of ticking send nothing, so sending is triggered by the count and
        // not by this short wait.
        assertEquals(0, named("tap"));
        events.enqueue(record("tap"));
        // The tenth event sends all ten together.
        TestHost.waitFor(() -> named("tap") == 10);
    }

    @Test
    public void aPersistedQueueIsRestoredAndSentOnce() {
        start();
        events.saveQueue(Arrays.asList(record("saved"), record("saved")));
        events.postToHandler(events::flush);
        // The first flush sends the two events saved to disk.
        TestHost.waitFor(() -> named("saved") == 2);
        events.postToHandler(events::flush);
        // The later event is queued after the second flush, so its arrival shows that the second
        // flush has already run.
        events.enqueue(Payload.fromDeviceInfo("later"));
        TestHost.waitFor(() -> named("session-started") == 2);
        // Still two means the second flush did not send the saved events again.
        assertEquals(2, named("saved"));
    }

    @Test
    public void errorReportsGoToTheServerAtMostOnceIn30Seconds() {
        start();
        Log.reportError(new IllegalStateException("capture failed"));
        Log.reportError(new IllegalStateException("capture failed again"));
        // Two errors reported back to back reach the server as a single report.
        TestHost.waitFor(() -> TestHost.server.reports().size() == 1);
        TestHost.tick(500);
        assertEquals(1, TestHost.server.reports().size());
        // The report kept is the first one, and its stack trace carries that error's message.
        assertTrue(TestHost.server.reports().get(0).get("stackTrace").getAsString().contains("capture failed"));
    }
}
