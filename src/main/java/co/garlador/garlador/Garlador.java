/*
 * Wires the SDK together and is the game's handle for recording, sharing and identity. start
 * builds one ApiClient from the decoded key, creates the single instance, handles any share link
 * in the launching intent, and queues the device payload before starting the event session. The
 * instance registers itself with ApiClient for referral codes, opened shares and event results,
 * and passes them on to the game's EventListener. Sharing runs off the caller's thread: media is
 * picked on an encoder queue, then a Share is stored and uploaded. The chooser's outcome comes
 * back through handleActivityResult and becomes a share event.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.util.List;

/**
 * The SDK's entry point: started once with the app key, then reached through getInstance().
 */
public class Garlador implements ShareEventListener {
    /**
     * How frames are grabbed; setCaptureMethod passes the choice on to RecordingManager as a
     * static setting.
     */
    public enum CaptureMethod {
        VIEW,
        OPENGLES2,
        OPENGLES3
    }

    public interface ShareCallback {
        void shares(List<Share> shares);
    }

    public interface OnUserIdReceivedListener {
        void onUserIdReceived(String userId);
    }

    /**
     * Request code of the share chooser; the game's Activity hands its result to
     * handleActivityResult.
     */
    static final int SHARE_REQUEST_CODE = 0x6a11;
    /**
     * Action of the broadcast the chooser fires when a target is picked; the intent is limited to
     * this app's package.
     */
    static final String ACTION_TARGET_CHOSEN = "co.garlador.garlador.TARGET_CHOSEN";

    /**
     * Written only inside the synchronized start; volatile so that getInstance on other threads
     * sees the fully built instance.
     */
    private static volatile Garlador instance;

    private final Context context;
    /**
     * The context start was given, kept as is (possibly an Activity) for building preview views;
     * context holds the application context for everything else.
     */
    private final Context viewContext;
    private final EventListener eventListener;
    private final DependencyManager dependencies;
    private final ApiClient apiClient;
    private final RecordingManager recordingManager;
    private final SharingManager sharingManager;
    /**
     * Mutable config the game edits; each share call freezes a copy with build().
     */
    private final ShareConfig defaultShareConfig = new ShareConfig();
    /**
     * Referral session, refreshed when a share link is handled and driven by the activity
     * callbacks.
     */
    private final Lifecycle session;
    private volatile OnUserIdReceivedListener userIdListener;
    /**
     * Component picked in the chooser, set by the broadcast receiver and cleared before each
     * chooser opens; non-null without an OK result means the share possibly completed.
     */
    private volatile ComponentName chosenTarget;
    /**
     * Whether the last share was link-only; passed to ShareController when the chooser's result
     * arrives.
     */
    private volatile boolean sharePromoted;

    public static void setDebug(boolean debug) {
        Log.setDebug(debug);
    }

    /**
     * Starts the SDK once; later calls keep the first instance. The launching intent's share link,
     * if any, is handled here.
     */
    public static synchronized void start(Context context, String key, GarladorConfig config) {
        if (instance != null) {
            return;
        }
        // If decoding the key throws, no instance is set, so a later start can try again.
        AppConfig appConfig = AppConfig.decode(key);
        Context appContext = context.getApplicationContext();
        DependencyManager dependencies = DependencyManager.getInstance(appContext);
        // The app version is stored on ShareRecord first, then passed to the client as well.
        ShareRecord.version = appVersion(appContext);
        ApiClient apiClient = dependencies.createApiClient(appConfig,
                new AuthConfig(appConfig.getAppIdentifier()),
                appContext.getString(R.string.garlador_api_base_url),
                SdkUtils.appName(appContext),
                ShareRecord.version,
                "zf3",
                null);

        // Only an Activity has a launching intent; any other context means there is no link.
        Uri link = context instanceof Activity ? ((Activity) context).getIntent().getData() : null;
        instance = new Garlador(context, dependencies, apiClient, config, link);
        // Runs after instance is set, so a linkClicked handler in the game can already reach
        // getInstance.
        instance.handleLink(link);
        // The session starts with the device payload, which is uploaded at once with the events
        // queued before it.
        EventManager eventManager = dependencies.getEventManager();
        // Queued before startSession is posted, so the device payload is already waiting when the
        // session starts.
        eventManager.enqueue(Payload.fromDeviceInfo(dependencies.getAnalyticsSession().getId()));
        // Posted to the event manager's handler rather than run here, so session work stays on
        // that thread.
        eventManager.postToHandler(eventManager::startSession);
    }

    public static Garlador getInstance() {
        return instance;
    }

    private Garlador(Context context, DependencyManager dependencies, ApiClient apiClient,
                     GarladorConfig config, Uri link) {
        this.context = context.getApplicationContext();
        this.viewContext = context;
        this.eventListener = config.getEventListener();
        this.dependencies = dependencies;
        this.apiClient = apiClient;
        this.sharingManager = dependencies.getSharingManager();
        this.recordingManager = dependencies.getRecordingManager();

        // The instance gets ApiClient's referral, share-opened and processed/error callbacks;
        // SharingManager gets share and upload results.
        apiClient.setEventListener(this);
        apiClient.setSharesListener(sharingManager);
        apiClient.setUploadListener(sharingManager);
        Log.setDebugDataSubmitter(apiClient);
        // Registered before any share can open a chooser, on the application context.
        registerTargetReceiver();

        session = new ReferralSession(this.context, link);
        // Only when the application context is an Application do its activity callbacks drive the
        // session; otherwise resume, pause and stop are never called from here.
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(new SessionCallbacks());
        }
    }

    private void handleLink(Uri link) {
        if (link == null) {
            return;
        }
        // resolveShareLink returns null for links that don't match the share base URI; those are
        // logged and otherwise ignored.
        ShareLinkResult result = SdkUtils.resolveShareLink(baseUri(), link);
        if (result == null) {
            Log.info("Ignoring link that is not a share link: %s", link);
            return;
        }
        // A share link refreshes the referral session before the game hears of the click.
        session.refresh();
        if (eventListener != null) {
            eventListener.linkClicked(new LinkClickedEvent(result.getSharePath(), result.getShareId()));
        }
    }

    private Uri baseUri() {
        // Root URI of the share service, built from app resources; it is used both to match
        // incoming links and to build outgoing ones.
        return SdkUtils.buildBaseUri("/", context.getResources());
    }

    private static String appVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "unknown";
        }
    }

    public void setCaptureMethod(CaptureMethod captureMethod, float captureResolutionScale) {
        RecordingManager.initCaptureMethod(captureMethod, captureResolutionScale);
    }

    /**
     * Called by the game on its GL thread after each rendered frame, so that an OpenGL captor can
     * read the frame it asked for.
     */
    public static void notifyRenderComplete() {
        // Read once into a local, so the type check and the call see the same captor.
        ScreenCaptor captor = RecordingManager.captureMethodImpl;
        if (captor instanceof OpenGLScreenCapture) {
            ((OpenGLScreenCapture) captor).onRenderComplete();
        }
    }

    public RecordingConfig getDefaultRecordingConfig() {
        return recordingManager.getRecordingConfig();
    }

    public void setKeepCompletedRecordings(boolean keepCompletedRecordings) {
        recordingManager.setKeepingCompleted(keepCompletedRecordings);
    }

    public void setGifColorTable(GifColorTable colorTable) {
        // A static default on GifWriter, so it applies to every GIF encoded afterwards.
        GifWriter.defaultColorMode = colorTable;
    }

    public void startRecording(View view) {
        recordingManager.startCaptureForView(view, null);
    }

    /**
     * Stops capture and keeps the recording, so a later startRecording resumes it.
     */
    public void pauseRecording() {
        recordingManager.stopCaptureAsync();
    }

    public void stopRecording() {
        // Stops whichever recording the default config currently names.
        recordingManager.stopRecording(recordingManager.getRecordingConfig().getRecordingId());
    }

    public void captureFrame(View view) {
        recordingManager.captureViewAsync(view, recordingManager.getRecordingConfig(), true);
    }

    public void deleteRecording(final String recordingId) {
        // Capture stops at once, so no frame is scheduled behind the deletion.
        Recording active = recordingManager.activeRecording;
        // Only the active recording needs its capture stopped first; any other id is just deleted
        // from the store.
        final Recording deleted = active != null && active.getRecordingId().equals(recordingId) ? active : null;
        if (deleted != null) {
            recordingManager.recordingActive.set(false);
            deleted.stopCapturing();
        }
        final Runnable delete = () -> {
            // activeRecording is cleared only if it still points at this recording, since another
            // may have become active before the delete ran.
            if (deleted != null && recordingManager.activeRecording == deleted) {
                recordingManager.activeRecording = null;
            }
            recordingManager.store.deleteById(recordingId);
        };
        if (deleted != null) {
            // Behind a capture that the scheduler may be handing over right now.
            deleted.postDelayed(() -> recordingManager.postToHandler(delete), 0);
        } else {
            recordingManager.postToHandler(delete);
        }
    }

    /**
     * A preview of the default recording's GIF, encoded first if needed; null when there is none.
     */
    public GifImageView renderPreviewOfGif() {
        PreviewData data = recordingManager.getPreviewData(recordingManager.getRecordingConfig().getRecordingId());
        // Missing preview data and a missing GIF file both give null rather than an empty view.
        if (data == null || data.gifFile == null) {
            return null;
        }
        return new GifImageView(viewContext, data.gifFile);
    }

    public GifImageView renderPreviewOfGif(String path) {
        File gif = new File(path);
        // Only an existing regular file is rendered; a missing path or a directory gives null.
        return gif.isFile() ? new GifImageView(viewContext, gif) : null;
    }

    public ShareConfig getDefaultShareConfig() {
        return defaultShareConfig;
    }

    /**
     * Shares the default share config: MEDIA shares the recording's GIF (or the fallback image when
     * it has no frames), LINK the link alone.
     */
    public void share(final Activity activity) {
        // Frozen on the caller's thread, so later edits to the default config don't change this
        // share.
        final ImmutableShareConfig config = defaultShareConfig.build();
        // Runs on the first encoder's queue, behind any encoding already queued there.
        MediaEncoder.getEncoders(context).get(0).enqueue(() -> {
            File media = null;
            String mediaId = null;
            // LINK shares skip the recording lookup, leaving media and mediaId null.
            Recording recording = config.getStrategy() == SharingStrategy.MEDIA
                    ? recordingManager.findRecording(config.getRecordingId()) : null;
            if (recording != null) {
                // A recording still capturing is stopped first, so its GIF is made from a stopped
                // recording.
                if (recordingManager.recordingActive.get() && recording == recordingManager.activeRecording) {
                    recordingManager.stopRecording(recording.getRecordingId());
                }
                // A null gifFile here leads to the fallback image in shareMedia.
                media = PreviewData.create(context, recording).gifFile;
                mediaId = recording.getMediaId();
            }
            shareMedia(activity, config, media, MediaFileType.GIF, mediaId);
        });
    }

    /**
     * Shares a PNG of the frame that the view shows now.
     */
    public void shareScreenshot(final Activity activity, final View view) {
        final ImmutableShareConfig config = defaultShareConfig.build();
        final PngEncoder encoder = MediaEncoder.getPngEncoder();
        // A separate one-frame recording under a fixed id, so the screenshot leaves the game's own
        // recording alone.
        final Recording still = new RecordingConfig().id("garlador-screenshot").maxFrames(1).createRecording(context);
        RecordingManager.getCaptureMethod().prepare();
        encoder.enqueue(() -> {
            still.capture(view, true);
            Recording active = recordingManager.activeRecording;
            if (active != null) {
                active.setCaptor(RecordingManager.getCaptureMethod());
            }
            // Cleared before encoding; the id passed to shareMedia is read after encode, so it is
            // null unless encoding sets one.
            still.setMediaId(null);
            File png = null;
            try {
                // On an encoding error png stays null, and shareMedia falls back to the configured
                // image unless the share is LINK.
                png = encoder.encode(context, still, still.getOverflowStrategy().getFrameFiles());
            } catch (EncoderException e) {
                Log.error(e);
            }
            shareMedia(activity, config, png, MediaFileType.PNG, still.getMediaId());
        });
    }

    private void shareMedia(Activity activity, ImmutableShareConfig config, File media, MediaFileType type,
                            String mediaId) {
        boolean link = config.getStrategy() == SharingStrategy.LINK;
        boolean fallback = false;
        // Only non-LINK shares fall back; a LINK share with no media goes out as text. The
        // fallback's type comes from its file name: a gif extension means GIF, anything else PNG,
        // and no fallback file leaves PNG with no media.
        if (media == null && !link) {
            media = SdkUtils.fallbackImageFile(context, config);
            fallback = media != null;
            type = fallback && "gif".equalsIgnoreCase(SdkUtils.extensionOf(media.getName()))
                    ? MediaFileType.GIF : MediaFileType.PNG;
        }

        // Each share gets a fresh referral code made of the user id and eight random characters.
        Share share = new Share(config.getUrl(), config.getData(),
                new ReferralCode(sharingManager.getUserId(), SdkUtils.randomString(8)));
        Uri base = baseUri();
        share.setBaseUrlFromUri(base);
        share.setMediaId(mediaId);
        if (fallback) {
            share.markFallback();
        }
        // The share is stored and made the pending one before its uploads start.
        sharingManager.getStore().add(share);
        sharingManager.setPendingShareId(share.getShareId());
        apiClient.uploadShare(share);
        if (media != null) {
            apiClient.uploadGif(context, type, media, share);
        }

        Uri shareLink = share.buildShareUri(base.getHost(), base.getPath());
        String message = config.getMessage();
        Intent send = new Intent(Intent.ACTION_SEND);
        // An empty message sends the link alone; otherwise the message and link are joined by a
        // space.
        send.putExtra(Intent.EXTRA_TEXT, message.isEmpty() ? shareLink.toString() : message + " " + shareLink);
        if (media != null) {
            send.setType(type.mimeType);
            // The file is offered as a content URI from ShareMediaProvider with a read grant, so
            // the receiving app can open it.
            send.putExtra(Intent.EXTRA_STREAM, ShareMediaProvider.uriFor(context, media));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            send.setType("text/plain");
        }

        final Intent chooser;
        // From API 22 the chooser reports the picked target through this broadcast; on older
        // versions chosenTarget stays null, so a non-OK result always counts as dismissed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent chosen = new Intent(ACTION_TARGET_CHOSEN).setPackage(context.getPackageName());
            // The PendingIntent must be mutable so the system can fill in the chosen component
            // extra.
            PendingIntent callback = PendingIntent.getBroadcast(context, 0, chosen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            chooser = Intent.createChooser(send, null, callback.getIntentSender());
        } else {
            chooser = Intent.createChooser(send, null);
        }
        // Reset before the chooser opens, so a target from an earlier share isn't counted for this
        // one.
        chosenTarget = null;
        sharePromoted = link;
        // startActivityForResult has to run on the UI thread, and this method is reached from an
        // encoder queue.
        activity.runOnUiThread(() -> activity.startActivityForResult(chooser, SHARE_REQUEST_CODE));
    }

    private void registerTargetReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // EXTRA_CHOSEN_COMPONENT names the component the user picked in the chooser.
                chosenTarget = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_TARGET_CHOSEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * The chooser's outcome: done, a target chosen, or dismissed with none. A share event is queued
     * either way.
     */
    public void handleActivityResult(int requestCode, int resultCode) {
        if (requestCode != SHARE_REQUEST_CODE) {
            return;
        }
        // RESULT_OK means completed; otherwise a recorded target means possibly completed, and no
        // target means dismissed.
        String status;
        if (resultCode == Activity.RESULT_OK) {
            status = "completed";
            if (eventListener != null) {
                eventListener.shareCompleted();
            }
        } else if (chosenTarget != null) {
            status = "possibly-completed";
            if (eventListener != null) {
                eventListener.sharePossiblyCompleted();
            }
        } else {
            status = "dismissed";
            if (eventListener != null) {
                eventListener.shareDismissed();
            }
        }
        // The share event is queued for every outcome, marked with whether the share was
        // link-only.
        dependencies.getShareController().share(sharePromoted, status);
    }

    /**
     * Returns the stored shares now; the callback later gets the list updated from the server.
     */
    public List<Share> getShares(ShareCallback callback) {
        List<Share> shares = sharingManager.getStore().getShares();
        apiClient.updateShares(shares, new ShareCallbackWrapper(sharingManager, callback));
        return shares;
    }

    public void setOnUserIdReceivedListener(OnUserIdReceivedListener listener) {
        userIdListener = listener;
        String userId = sharingManager.getUserId();
        // A listener set after the id is already known is called at once, so it doesn't miss the
        // id.
        if (listener != null && userId != null) {
            listener.onUserIdReceived(userId);
        }
    }

    /**
     * Forgets the user id, the shares made under it and the session; the new session's first
     * upload gets a new id.
     */
    public static void resetIdentity() {
        Garlador garlador = instance;
        // Does nothing before start has run.
        if (garlador == null) {
            return;
        }
        SharingManager sharingManager = garlador.sharingManager;
        sharingManager.setUserId(null);
        sharingManager.setPendingShareId(null);
        sharingManager.getStore().clear();
        AnalyticsSession analyticsSession = garlador.dependencies.getAnalyticsSession();
        // After reset, getId makes a new session id, and the device payload under that id is
        // queued to open the new session.
        analyticsSession.reset();
        garlador.dependencies.getEventManager().enqueue(Payload.fromDeviceInfo(analyticsSession.getId()));
    }

    @Override
    public void onReferralCode(String userId) {
        String known = sharingManager.getUserId();
        sharingManager.setUserId(userId);
        OnUserIdReceivedListener listener = userIdListener;
        // The listener fires only when the id changes; a repeat of the known id is stored again
        // but not reported. userId must be non-null, since equals is called on it.
        if (listener != null && !userId.equals(known)) {
            listener.onUserIdReceived(userId);
        }
    }

    @Override
    public void onSentShareOpened(SentShareOpenedEvent event) {
        if (eventListener != null) {
            eventListener.sentShareOpened(event);
        }
    }

    @Override
    public void onReceivedShareOpened(ReceivedShareOpenedEvent event) {
        if (eventListener != null) {
            eventListener.receivedShareOpened(event);
        }
    }

    @Override
    public void markProcessed(List<String> processed) {
        // A null list is logged as zero.
        Log.debug("Server processed %d events", processed == null ? 0 : processed.size());
    }

    @Override
    public void markErrors(List<String> errors) {
        Log.warn("Server rejected events: %s", errors);
    }

    /**
     * Drives the session from the app's activities.
     */
    private class SessionCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Only resume, pause and stop are forwarded to the session; the other callbacks do
         * nothing.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            session.resume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            session.pause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            session.stop();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
