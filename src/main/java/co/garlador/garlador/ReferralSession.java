package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Sends at most one link event between stops, unless a caller forces another.
 */
class ReferralSession implements Lifecycle {
    private final EventManager eventQueue;
    private final DeviceInfo2 deviceInfo;
    private final Uri referralUri;
    private final RecordingManager taskRunner;
    private boolean sent;
    private final SharedPreferences prefs;

    ReferralSession(Context context, Uri referralUri) {
        DependencyManager dependencyManager = DependencyManager.getInstance(context);
        this.eventQueue = dependencyManager.getEventManager();
        this.taskRunner = dependencyManager.getShareStore();
        this.deviceInfo = dependencyManager.getDeviceInfo();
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
        this.taskRunner.stopCaptureAsync();
    }

    @Override
	public void stop() {
        // Device info is enqueued, then the queue is cleared and session state reset, so the next
        // refresh sends a link again.
        this.eventQueue.enqueue(Payload.fromDeviceInfo(this.deviceInfo.build()));
        this.eventQueue.clearQueue();
        this.deviceInfo.reset();
        this.sent = false;
        this.taskRunner.stopCaptureAsync();
        // Stores the current time under the offset key each time the session stops.
        this.prefs.edit().putLong("garlador-local-time-offset", Clock.currentTimeMillis()).apply();
    }

    void sendLink(Uri nextUri, boolean force) {
        if (force || !this.sent) {
            this.eventQueue.enqueue(LinkEvent.build(this.deviceInfo.build(), this.referralUri, nextUri));
        }
        // Set even when nothing was sent, so a later unforced call stays silent.
        this.sent = true;
    }
}
