/*
 * Ties one referral link to the app lifecycle, taking its event queue, recorder, analytics session
 * and preferences from the shared dependency manager. sendLink enqueues a link event once unless
 * forced, and refresh is what triggers that first send. stop enqueues a device-info payload,
 * clears the queue, resets the session and re-arms sending, so a later refresh sends the link
 * again.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

class ReferralSession implements Lifecycle {
    private final EventManager eventQueue;
    private final AnalyticsSession analyticsSession;
    private final Uri referralUri;
    private final RecordingManager recordingManager;
    /**
     * Becomes true after any sendLink call, even a skipped one, and only stop sets it back to
     * false.
     */
    private boolean sent;
    private final SharedPreferences prefs;

    ReferralSession(Context context, Uri referralUri) {
        DependencyManager dependencyManager = DependencyManager.getInstance(context);
        this.eventQueue = dependencyManager.getEventManager();
        this.recordingManager = dependencyManager.getRecordingManager();
        this.analyticsSession = dependencyManager.getAnalyticsSession();
        this.prefs = dependencyManager.getPrefs();
        this.referralUri = referralUri;
    }

    @Override
	public void refresh() {
        sendLink(null, false);
    }

    @Override
	public void resume() {
    }

    @Override
	public void pause() {
        // Pausing stops capture but leaves the sent flag and queue untouched.
        this.recordingManager.stopCaptureAsync();
    }

    @Override
	public void stop() {
        this.eventQueue.enqueue(Payload.fromDeviceInfo(this.analyticsSession.getId()));
        this.eventQueue.clearQueue();
        this.analyticsSession.reset();
        this.sent = false;
        this.recordingManager.stopCaptureAsync();
        // Stores the current clock time, taken at stop, under the local-time-offset key.
        this.prefs.edit().putLong("garlador-local-time-offset", Clock.currentTimeMillis()).apply();
    }

    void sendLink(Uri nextUri, boolean force) {
        if (force || !this.sent) {
            this.eventQueue.enqueue(LinkEvent.build(this.analyticsSession.getId(), this.referralUri, nextUri));
        }
        // Set whether or not an event was enqueued, so a skipped unforced call still counts as
        // sent.
        this.sent = true;
    }
}
