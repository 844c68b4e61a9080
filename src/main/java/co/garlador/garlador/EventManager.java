package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Responsible for keeping track of recent events and uploading them when appropriate
 */
class EventManager implements EventsSentListener, EventScheduler {
    private final Context context;
    private final Handler handler;
    final List<ShareRecord> queue;
    private final int maxQueueSize;
    private final int maxQueueBytes;
    private final com.google.gson.Gson gson;
    /**
     * Set by startSession and by a session-started event in addEvent. Cleared when a sent
     * session-started event comes back in onEventsSent.
     */
    private Boolean sessionActive = false;
    private final ApiClient apiClient;
    private final Runnable flushTask = this::flush;
    private static final Type EVENT_LIST_TYPE = new EventListTypeToken().getType();
    /**
     * Static, so all EventManager instances share one lock for their in-memory queues.
     */
    static final Object LOCK = new Object();

    /**
     * Creates a new EventManager
     * @param context Application context
     */
    @SuppressLint("HardwareIds")
    public EventManager(Context context) {
        // Keeps the application context so the manager does not hold on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.maxQueueBytes = 1_048_576; // 1 MB
        this.maxQueueSize = 10;

        // Create basic data structures
        this.queue = new ArrayList<ShareRecord>();

        // Create a handler that will be used to serialize operations
        this.handler = SdkUtils.newHandlerThread("EventManager");

        // Requires DependencyManager to be initialized and its ApiClient created. Otherwise
        // getInstance or getApiClient throws.
        DependencyManager dependencies = DependencyManager.getInstance();
        this.gson = dependencies.getGson();
        this.apiClient = dependencies.getApiClient();
        this.apiClient.setEventsSentListener(this);
        this.apiClient.setScheduler(this);
    }

    private void sendInBackground(final List<ShareRecord> processedEvents) {
        this.postToHandler(new ProcessedEventsTask(this, processedEvents));
    }

    /**
     * Reads the persisted queue and deletes the file so the same events are not restored twice. A
     * missing file, a read error and invalid JSON all yield an empty list; invalid data is
     * dropped, not retried.
     */
    List<ShareRecord> restoreQueue() {
        InputStreamReader reader = null;
        try {
            File queueFile = this.getQueueFile();
            if (!queueFile.exists()) {
                return Collections.emptyList();
            }

            reader = SdkUtils.fileReader(queueFile);
            List<ShareRecord> newQueue = this.gson.fromJson(reader, EVENT_LIST_TYPE);
            if (!queueFile.delete()) {
                Log.info("Could not delete event queue from disk");
            }
            return newQueue;
        } catch (IOException e) {
            Log.warn("Failed to restore event queue from file: %s", e.getMessage());
            return Collections.emptyList();
        } catch (com.google.gson.JsonParseException e) {
            // Got bad data on disk, just skip the events and don't send them
            Log.warn("Got invalid JSON in event queue on disk, skipping: %s", e.getMessage());
            return Collections.emptyList();
        } finally {
            SdkUtils.closeQuietly(reader);
        }
    }

    void postToHandler(Runnable runnable) {
        this.handler.post(runnable);
    }

    void saveQueue(List<ShareRecord> events) {
        OutputStreamWriter writer = null;
        try {
            // Save queue to JSON file on disk
            File path = this.getQueueFile();
            writer = SdkUtils.utf8Writer(path);
            writer.write(this.gson.toJson(events));
            writer.flush();

            // If the written file exceeds maxQueueBytes, it is rewritten with a tail slice and the
            // check repeats. For example, 100 events give startIndex 90 and endIndex 100, so
            // indices 90–99 are kept. With one event the slice is empty.
            if (path.length() > this.maxQueueBytes) {
                int endIndex = events.size();
                int startIndex = Math.max(1, (int) (0.9 * events.size()));
                this.saveQueue(events.subList(startIndex, endIndex));
            }
        } catch (IOException e) {
            Log.warn("Failed to save event queue to disk: %s", e.getMessage());
        } finally {
            SdkUtils.closeQuietly(writer);
        }
    }

    void startSession() {
        if(!this.isSessionActive()) {
            this.sessionActive = true;
            this.flush();
        }
    }

    Boolean isSessionActive() {
        return this.sessionActive;
    }

    /**
     * Returns the disk location to use to store the queue
     */
    File getQueueFile() {
        File dir = new File(this.context.getFilesDir(), "Garlador");
        File path = new File(dir, "event-queue.json");
        path.getParentFile().mkdirs();
        return path;
    }

    void flush() {
        this.flushQueue(true);
    }

    /**
     * Enqueues the given ShareRecord for future upload
     * @param record ShareRecord to enqueue for upload
     */
    public void enqueue(final ShareRecord record) {
        this.postToHandler(new EnqueueEventTask(this, record));
    }

    /**
     * Causes all unsent events to be sent immediately
     */
    void flushQueue(boolean deleteFile) {
        // The queue is copied and cleared under LOCK, so events added during the upload start a
        // new batch.
        List<ShareRecord> queueCopy;
        synchronized (LOCK) {
            queueCopy = new ArrayList<ShareRecord>(this.queue);
            this.queue.clear();
        }

        // Events from disk are appended after the in-memory ones. The null check covers Gson
        // returning null for an empty document.
        List<ShareRecord> previous = this.restoreQueue();
        if (previous != null) {
            queueCopy.addAll(previous);
        }

        if (queueCopy.isEmpty()) {
            // Nothing to flush
            return;
        }

        this.apiClient.uploadEvents(queueCopy, deleteFile);
    }

    @Override
    public void onEventsSent(final List<ShareRecord> processedEvents) {
        for (ShareRecord event : processedEvents) {
            // A sent session-started event clears the flag, letting a later startSession flush
            // again.
            if (event.name.equals("session-started")) {
                this.sessionActive = false;
            }
        }
        this.sendInBackground(processedEvents);
    }

    /**
     * Adds the given event to the queue, flushing it when needed
     * @param event Event to add to the queue
     */
    void addEvent(final ShareRecord event) {
        int queueSize;
        synchronized (LOCK) {
            this.queue.add(event);
            queueSize = this.queue.size();
        }

        Log.info("Event added to queue: " + event.name);

        // A session start flushes immediately whatever the queue size. Otherwise the queue flushes
        // once it holds maxQueueSize (10) events.
        if (event.name.equals("session-started")) {
            this.sessionActive = true;
            this.flushQueue(true);
        } else if (queueSize >= this.maxQueueSize) {
            this.flush();
        }
    }

    @Override
    public void schedule(long delayMs) {
        handler.removeCallbacks(flushTask);
        handler.postDelayed(flushTask, delayMs);
    }

    @Override
    public void trigger() {
        postToHandler(flushTask);
    }

    void clearQueue() {
        this.postToHandler(new ClearQueueTask(this));
    }
}
