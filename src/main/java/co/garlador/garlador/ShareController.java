/*
 * Records a share. It picks a builder from the promoted flag, the platform level and whether a
 * pending share id exists, then enqueues the resulting record. If a listener is set, it then posts
 * a callback task for that record on the listener's handler. The pending share id is read and
 * cleared on every share, so it is attached to at most one record.
 */
package co.garlador.garlador;

import android.os.Build;

class ShareController {
    private final EventManager eventQueue;
    private final SharingManager sharingManager;
    private final AnalyticsSession analyticsSession;
    /**
     * Volatile so that a listener set on one thread is seen by share running on another.
     */
    volatile BaseEventListener listener;

    ShareController() {
        DependencyManager dependencyManager = DependencyManager.getInstance();
        this.eventQueue = dependencyManager.getEventManager();
        this.sharingManager = dependencyManager.getSharingManager();
        this.analyticsSession = dependencyManager.getAnalyticsSession();
    }

    private ShareRecord createShareRecord(boolean promoted, String pendingStatus, String sessionId) {
        String pendingShareId = this.sharingManager.getPendingShareId();
        // Cleared before building, so a second share never reuses the same pending id.
        this.sharingManager.setPendingShareId(null);
        if (promoted) {
            return LinkShareBuilder.build(sessionId, pendingStatus, pendingShareId);
        }
        // LOLLIPOP_MR1 is API 22. Unpromoted shares on older devices always use the default
        // builder.
        boolean systemShareSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
        boolean missingPendingShareId = pendingShareId == null || pendingShareId.isEmpty();
        if (systemShareSupported && missingPendingShareId) {
            return SystemShareBuilder.build(sessionId, pendingStatus, pendingShareId);
        }
        return DefaultShareBuilder.build(sessionId, pendingStatus, pendingShareId);
    }

    void share(boolean promoted, String pendingStatus) {
        ShareRecord shareRecord = createShareRecord(promoted, pendingStatus, this.analyticsSession.getId());
        this.eventQueue.enqueue(shareRecord);
        if (this.listener == null) {
            return;
        }
        SdkUtils.runOnHandler(this.listener, new ShareCallbackTask(this, shareRecord));
    }

    void setListener(BaseEventListener listener) {
        if (listener != null) {
            // A non-null listener installs a named callback handler before it is stored; passing
            // null only clears the listener.
            DebugState.callbackHandler.set(SdkUtils.callbackHandler("ShareListener"));
        }
        this.listener = listener;
    }
}
