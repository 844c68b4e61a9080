/*
 * Connects the Garlador library to native code. The static init() starts Garlador with a listener
 * that sends link-click and share-opened events to the current instance's native callbacks. While
 * no instance exists, it holds those events in static sets instead. The constructor sets the
 * capture method, becomes the active instance, and replays and empties the held events. Share
 * completed, dismissed and possibly-completed events reach native code only while an instance
 * exists; at other times only the log sees them. Most other methods pass through to
 * Garlador.getInstance() and do nothing when it is null. Results that arrive later (share lists,
 * the user id) come back through native methods.
 */
package com.zf3.garlador;

import android.net.Uri;
import android.opengl.GLSurfaceView;

import co.garlador.garlador.EventListener;
import co.garlador.garlador.GifColorTable;
import co.garlador.garlador.LinkClickedEvent;
import co.garlador.garlador.Garlador;
import co.garlador.garlador.GarladorConfig;
import co.garlador.garlador.ReceivedShareOpenedEvent;
import co.garlador.garlador.SentShareOpenedEvent;
import co.garlador.garlador.Share;
import co.garlador.garlador.SharingStrategy;

import com.zf3.GameView;
import com.zf3.core.ZLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import services.Services;

/**
 *  Android Garlador implementation.
 */
public class AndroidGarlador {
    /**
     * Receives listener events once set. Only a constructor that finds Garlador running assigns
     * it, and each such construction replaces the previous instance.
     */
    private static AndroidGarlador activeInstance = null;
    /**
     * Holds link clicks that arrive before any instance exists. Being HashSets, these three queues
     * merge events that are equal by their classes' equals, and they do not keep arrival order on
     * replay.
     */
    private static Set<LinkClickedEvent> pendingLinkClicks = new HashSet<>();
    private static Set<ReceivedShareOpenedEvent> pendingReceivedShares = new HashSet<>();
    private static Set<SentShareOpenedEvent> pendingSentShares = new HashSet<>();

    /**
     * Must run before an instance is constructed; the constructor and the other methods skip their
     * work while Garlador.getInstance() returns null.
     */
    public static void init() {
        Garlador.setDebug(false);
        // Passes the application context from Services, a fixed string and a config holding the
        // listener below. Every callback logs under the "Garlador" tag before forwarding.
        Garlador.start(Services.instance().context(),
                "q1ZCkVCyUirKT8ovyUwuVtJRgigDKQIpVfIyd81GElUyLsmMrLAwT8oLMCjMCvJNT64KdEmqUqqtBQA",
                new GarladorConfig().eventListener(new EventListener() {
                    @Override
                    public void linkClicked(LinkClickedEvent e) {
                        ZLog.debug("Garlador", "Got event: " + e);
                        // With no instance yet, the event is queued so the constructor can deliver
                        // it later.
                        if (activeInstance != null) {
                            activeInstance.linkClicked(e);
                        } else {
                            pendingLinkClicks.add(e);
                        }
                    }

                    @Override
                    public void receivedShareOpened(ReceivedShareOpenedEvent e) {
                        ZLog.debug("Garlador", "Got event: " + e);
                        if (activeInstance != null) {
                            activeInstance.receivedShareOpened(e);
                        } else {
                            pendingReceivedShares.add(e);
                        }
                    }

                    @Override
                    public void sentShareOpened(SentShareOpenedEvent e) {
                        ZLog.debug("Garlador", "Got event: " + e);
                        if (activeInstance != null) {
                            activeInstance.sentShareOpened(e);
                        } else {
                            pendingSentShares.add(e);
                        }
                    }

                    @Override
                    public void shareCompleted() {
                        ZLog.debug("Garlador", "shareCompleted");
                        // This and the next two callbacks have no queue, so an event that comes
                        // with no active instance is only logged.
                        if (activeInstance != null) {
                            activeInstance.shareCompleted();
                        }
                    }

                    @Override
                    public void shareDismissed() {
                        ZLog.debug("Garlador", "shareDismissed");
                        if (activeInstance != null) {
                            activeInstance.shareDismissed();
                        }
                    }

                    @Override
                    public void sharePossiblyCompleted() {
                        ZLog.debug("Garlador", "sharePossiblyCompleted");
                        if (activeInstance != null) {
                            activeInstance.sharePossiblyCompleted();
                        }
                    }
                }));
    }

    /**
     * Only the ES3 value selects OPENGLES3; any other value, including an unknown one, gives
     * OPENGLES2. If Garlador has not been started, the constructor returns at once: activeInstance
     * stays unchanged and queued events stay queued.
     */
    public AndroidGarlador(int captureMethod, float captureResolutionScale) {
        Garlador garlador = Garlador.getInstance();
        if (garlador == null) {
            return;
        }

        garlador.setCaptureMethod(captureMethod == GameView.RenderApi.ES3.value() ?
                Garlador.CaptureMethod.OPENGLES3 :
                Garlador.CaptureMethod.OPENGLES2,
                captureResolutionScale);

        // Assigned before the replay, so events that arrive from now on go straight to this
        // instance rather than into the sets being drained.
        activeInstance = this;

        // Apply any pending events.
        for (LinkClickedEvent e : pendingLinkClicks) {
            linkClicked(e);
        }
        // Each set is cleared after its loop, so each queued event is delivered exactly once.
        pendingLinkClicks.clear();
        for (ReceivedShareOpenedEvent e : pendingReceivedShares) {
            receivedShareOpened(e);
        }
        pendingReceivedShares.clear();
        for (SentShareOpenedEvent e : pendingSentShares) {
            sentShareOpened(e);
        }
        pendingSentShares.clear();
    }

    public void captureFrame() {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) {
            garlador.captureFrame(Services.instance().get(GLSurfaceView.class));
        }
    }

    public void deleteRecording(String id) {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) {
            garlador.deleteRecording(id);
        }
    }

    /**
     * Returns the list that getShares gives at once; a list delivered later through the callback
     * goes to native onShares instead. Returns null when Garlador is not running.
     */
    public Iterator getShares() {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) {
            List<Share> shares = garlador.getShares(new Garlador.ShareCallback() {
                @Override
                public void shares(List<Share> list) {
                    ZLog.debug("Garlador", "shares: " + list.size());
                    onShares(list.iterator());
                }
            });

            return shares.iterator();
        }

        return null;
    }

    /**
     * Returns nothing itself; it only registers a listener, and the id is handed to native
     * onUserId when Garlador reports it.
     */
    public void getUserId() {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) {
            garlador.setOnUserIdReceivedListener(new Garlador.OnUserIdReceivedListener() {
                @Override
                public void onUserIdReceived(String s) {
                    ZLog.debug("Garlador", "onUserIdReceived: " + s);
                    onUserId(s);
                }
            });
        }
    }

    /**
     * Calls a static Garlador method, so unlike most methods here it does not check getInstance();
     * resetIdentity below does the same.
     */
    public void notifyRenderComplete() {
        Garlador.notifyRenderComplete();
    }

    public void pauseRecording() {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) {
            garlador.pauseRecording();
        }
    }

    public void resetIdentity() {
        Garlador.resetIdentity();
    }

    public void setDefaultGarladorConfig(boolean dynamicGifColorTables, boolean keepCompletedRecordings) {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) {
            // true selects a DYNAMIC color table and false a FIXED one.
            garlador.setGifColorTable(dynamicGifColorTables ? GifColorTable.DYNAMIC : GifColorTable.FIXED);
            garlador.setKeepCompletedRecordings(keepCompletedRecordings);
        }
    }

    public void setDefaultRecordingConfig(String id, int frameRate, int playbackFrameRate, int maxFrames, int lastFrameDelay) {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) {
            // Chains setters on the object returned by getDefaultRecordingConfig; nothing is
            // stored in this class.
            garlador.getDefaultRecordingConfig()
                    .id(id)
                    .frameRate(frameRate)
                    .playbackFrameRate(playbackFrameRate)
                    .maxFrames(maxFrames)
                    .lastFrameDelay(lastFrameDelay);
        }
    }

    public void setDefaultShareConfig(String message, String assetName, String id, String url, String dataAsJson, boolean useGif) {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) {
            // The url string goes through Uri.parse, and assetName becomes the fallback image
            // asset; useGif true selects the MEDIA strategy, false the LINK strategy.
            garlador.getDefaultShareConfig()
                    .message(message)
                    .fallbackImageAsset(assetName)
                    .recordingId(id)
                    .url(Uri.parse(url))
                    .dataAsJson(dataAsJson)
                    .strategy(useGif ? SharingStrategy.MEDIA : SharingStrategy.LINK);
        }
    }

    public void share() {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) {
            // The share UI is started from the activity currently held by Services.
            garlador.share(Services.instance().activity());
        }
    }

    public void shareScreenshot() {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) {
            // Both the activity and the GLSurfaceView come from the Services registry at call
            // time.
            garlador.shareScreenshot(Services.instance().activity(), Services.instance().get(GLSurfaceView.class));
        }
    }

    public void startRecording() {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) {
            garlador.startRecording(Services.instance().get(GLSurfaceView.class));
        }
    }

    public void stopRecording() {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) {
            garlador.stopRecording();
        }
    }

    /**
     * Implemented in native code through JNI. The listener and the constructor call them on the
     * active instance.
     */
    private native void linkClicked(LinkClickedEvent linkClickedEvent);
    private native void onShares(Iterator shares);
    private native void onUserId(String s);
    private native void receivedShareOpened(ReceivedShareOpenedEvent receivedShareOpenedEvent);
    private native void sentShareOpened(SentShareOpenedEvent sentShareOpenedEvent);
    private native void shareCompleted();
    private native void shareDismissed();
    private native void sharePossiblyCompleted();
}
