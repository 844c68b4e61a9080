/*
 * Builds two OkHttp clients with the same interceptors and DNS: Hawk signing, static Accept and
 * User-Agent headers, and DNS timing. Most operations build a JSON body or URL here and then post
 * a task object, which receives this client, to one handler thread. The one exception is
 * tryCachedBehaviors, which runs synchronously on the calling thread. The notify, handle,
 * reschedule and on methods pass results to whichever listeners and scheduler have been set. Each
 * of them checks its listener for null first, except dispatchEvents, which relies on its caller to
 * do so.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

class ApiClient implements DebugDataSubmitter {
    /**
     * Serves as the Accept header and as the content type of every POST body here, so the auth
     * interceptor sees this type when it decides whether to hash a body.
     */
    private static final MediaType MEDIA_TYPE =
            MediaType.get("application/vnd.garlador.v2+json");
    /**
     * Both type constants come from the same map token, which matches the HashMap<String, Object>
     * payloads they serialize.
     */
    private static final Type EVENTS_LIST_TYPE = new MapTypeToken().getType();
    private static final Type SHARE_TYPE = new MapTypeToken().getType();
    private final String appIdentifier;
    private final Handler handler;
    /**
     * The plain client has no cache, so uploads and event posts never store or reuse responses.
     * Only cachedClient, derived from it, adds the disk cache.
     */
    final OkHttpClient client;
    final OkHttpClient cachedClient;
    final String baseUrl;
    final Gson gson;

    ShareBehaviorsListener behaviorListener;
    ShareEventListener eventListener;
    private EventsSentListener eventsSentListener;
    UploadListener uploadListener;
    SharesListener sharesListener;
    /**
     * Starts at 0, so the first debug submission always passes the 30 second throttle.
     */
    private long lastDebugSubmitMs;
    /**
     * Volatile, so a scheduler assigned on one thread is seen by code that reads it on the handler
     * thread.
     */
    volatile EventScheduler scheduler;

    public ApiClient(AppConfig appConfig, AuthConfig authConfig, String baseUrl, String appName, String appVersion,
                     String frameworkName, String frameworkVersion, File cacheDir) {
        this.gson = DependencyManager.getInstance().getGson();
        this.handler = SdkUtils.newHandlerThread("APIClient");
        this.appIdentifier = appConfig.getAppIdentifier();

        HawkInterceptorBuilder authInterceptor = new HawkInterceptorBuilder(appConfig.getSecretId(), appConfig.getSecretValue())
                .setExtra(authConfig.getExtra());

        // Registers the mime type of each media file type as unhashed, so media upload bodies skip
        // the body hash used when signing.
        for (MediaFileType e : MediaFileType.values()) {
            authInterceptor.addUnhashedType(e.mimeType);
        }

        StringBuilder uaBuilder = new StringBuilder();
        // Example result: "Garlador/5.0.4 Game/1.2 Android/30 (Model) Engine/3". The framework
        // version is added only when a framework name is given.
        uaBuilder.append("Garlador/").append("5.0.4").append(" ")
                .append(appName)
                .append("/")
                .append(appVersion)
                .append(" Android/")
                .append(Build.VERSION.SDK_INT)
                .append(" (")
                .append(Build.MODEL)
                .append(")");

        if (frameworkName != null) {
            uaBuilder.append(" ").append(frameworkName);

            if (frameworkVersion != null) {
                uaBuilder.append("/").append(frameworkVersion);
            }
        }

        StaticHeadersInterceptor headers = new StaticHeadersBuilder()
                .addHeader("Accept", MEDIA_TYPE.toString())
                .addHeader("User-Agent", uaBuilder.toString())
                .build();

        TimingDns timingDns = new TimingDns();
        // The auth interceptor is added before the headers interceptor, so it signs the request
        // before Accept and User-Agent are added. One TimingDns instance serves both as the
        // resolver and inside the network interceptor.
        this.client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new HeaderInterceptorAdapter(timingDns))
                .addInterceptor(authInterceptor.build())
                .addInterceptor(headers)
                .dns(timingDns)
                .build();

        // Limits the cache to 2 * 1024 * 1024 = 2,097,152 bytes. It is used only by cachedClient,
        // which the share-behaviors lookup reads with FORCE_CACHE.
        Cache cache = new Cache(cacheDir, 2 * 1024 * 1024);
        this.cachedClient = this.client.newBuilder()
                .cache(cache)
                .build();

        this.baseUrl = baseUrl;
    }

    void notifySharesLoaded(List<Share> shares) {
        if (sharesListener != null) {
            sharesListener.onSharesLoaded(shares);
        }
    }

    /**
     * Does not null-check eventListener, so callers must set it first. handleEventsResponse calls
     * this only inside its listener check. Events that are neither opened type are skipped
     * silently.
     */
    final void dispatchEvents(List<NotificationEvent> events) {
        if (events == null || events.isEmpty()) {
            return;
        }

        for (NotificationEvent e : events) {
            if (e instanceof SentShareOpenedEvent) {
                eventListener.onSentShareOpened((SentShareOpenedEvent) e);
            } else if (e instanceof ReceivedShareOpenedEvent) {
                eventListener.onReceivedShareOpened((ReceivedShareOpenedEvent) e);
            }
        }
    }

    private void notifyShare(Share share) {
        if (sharesListener != null) {
            sharesListener.onSharesUpdated(Collections.singletonList(share));
        }
    }

    void setScheduler(EventScheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * The body is {"data": events} plus "metrics" when Log has any. includeNotifications=false is
     * sent only to opt out, and it is omitted otherwise.
     */
    void uploadEvents(List<ShareRecord> events, boolean fetchNotifications) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("data", events);

        Map<String, Object> metrics = Log.collectMetrics();
        if (metrics != null) {
            payload.put("metrics", metrics);
        }

        String json = gson.toJson(payload, EVENTS_LIST_TYPE);

        Uri.Builder url = Uri.parse(baseUrl).buildUpon();
        url.path("events");
        if (!fetchNotifications) {
            url.appendQueryParameter("includeNotifications", "false");
        }

        Request request = new Request.Builder()
                .url(url.toString())
                .post(RequestBody.create(MEDIA_TYPE, json))
                .build();

        // The start time is taken before posting, so any duration measured from it includes time
        // spent waiting in the handler queue.
        long start = System.nanoTime();
        post(new EventSendTask(this, start, request, events));
    }

    /**
     * The span covers only the cache lookup and the posting. It ends before the network task runs.
     * A fresh cached copy returns early, so no request is made.
     */
    void fetchShareBehaviors() {
        Log.beginSpan("get-share-behaviors");

        try {
            String url = baseUrl + "/apps/" + appIdentifier + "/share-behaviors/android";
            if (!tryCachedBehaviors(url)) {
                return;
            }

            long start = System.nanoTime();
            post(new FetchShareBehaviorsTask(this, start, url));
        } finally {
            Log.endSpan();
        }
    }

    /**
     * Returns true when the network should be asked. FORCE_CACHE answers from disk only, and
     * OkHttp gives a 504 when nothing is cached, which lands in the "none" branch. An IOException
     * leaves the result true.
     */
    boolean tryCachedBehaviors(String url) {
        Request.Builder builder = new Request.Builder()
                .cacheControl(CacheControl.FORCE_CACHE)
                .url(url);

        Request request = builder.build();
        Response response = null;
        boolean shouldRequestNetwork = true;
        try {
            response = cachedClient.newCall(request).execute();

            if (response.isSuccessful()) {
                // With max-age=300 and a response received 400 s ago, 400000 > 300000 makes it
                // stale. A missing max-age gives -1 and so -1000 ms, which always counts as stale.
                int maxAgeMs = response.cacheControl().maxAgeSeconds() * 1000;
                long nowMs = System.currentTimeMillis();
                Log.attach("maxAge", maxAgeMs / 1000);
                Log.attach("age", (nowMs - response.receivedResponseAtMillis()) / 1000);
                shouldRequestNetwork = nowMs > response.receivedResponseAtMillis() + maxAgeMs;

                ResponseBody body = response.body();
                ShareBehaviorsResponse data = null;
                try {
                    data = gson.fromJson(
                            body.charStream(),
                            ShareBehaviorsResponse.class);
                } catch (JsonParseException e) {
                    Log.error(e);
                    // A cached body that cannot be parsed always forces a network fetch, even when
                    // its max-age has not run out.
                    shouldRequestNetwork = true;
                }

                // Cached behaviors reach the listener even when stale, so the listener can receive
                // behaviors twice: once from cache and again from the network task.
                if (data != null && behaviorListener != null) {
                    Log.attach("cached", shouldRequestNetwork ? "stale" : "fresh");
                    behaviorListener.onShareBehaviors(data.behaviors);
                }
            } else {
                Log.attach("cached", "none");
            }
        } catch (IOException e) {
            Log.error(e);
        } finally {
            SdkUtils.closeQuietly(response);
        }

        return shouldRequestNetwork;
    }

    /**
     * Every given share is marked unsubmitted, including those without a user id. Only codes with
     * a user id are queued for the fetch. On either early return the callback is never invoked.
     */
    void updateShares(List<Share> shares, Garlador.ShareCallback callback) {
        if (shares.isEmpty()) {
            Log.debug("No shares given for update, ignoring");
            return;
        }

        Queue<String> userIds = new ArrayDeque<>();
        for (Share s : shares) {
            if (s.getReferralCode().hasUserId()) {
                userIds.add(s.getReferralCode().toString());
            }
            s.setSubmitted(false);
        }

        if (userIds.isEmpty()) {
            Log.debug("No shares with userId known, skipping update");
            return;
        }

        long start = System.nanoTime();
        // The callback handler is stored in DebugState before the task is posted, so it is in
        // place when the task runs.
        DebugState.callbackHandler.set(SdkUtils.callbackHandler("share"));
        post(new ShareFetchTask(this, start, userIds, callback));
    }

    void uploadGif(final Context context, final MediaFileType outputType, final File gifFile, final Share share) {
        if (gifFile == null || share == null) {
            Log.error("Error: Attempted GIF upload, but file or share object was null");
            return;
        }

        // The upload task gets the copy, not gifFile. A failed copy (null) ends the upload without
        // notifying uploadListener.
        File tmp = SdkUtils.copyGifToUpload(context, gifFile);
        if (tmp == null) {
            Log.debug("Failed to copy media for upload, aborting");
            return;
        }

        long start = System.nanoTime();
        post(new MediaUploadTask(this, start, share, outputType, tmp));
    }

    void uploadShare(Share share) {
        if (share == null) {
            Log.error("Error: Attempted to upload share, but was null");
            return;
        }

        Map<String, Object> payload = new HashMap<>();
        payload.put("data", share);
        String json = gson.toJson(payload, SHARE_TYPE);

        Request request = new Request.Builder()
                .url(baseUrl + "/shares")
                .post(RequestBody.create(MEDIA_TYPE, json))
                .build();

        long start = System.nanoTime();
        post(new ShareUploadTask(this, start, request, share));
    }

    /**
     * At most one submission per 30 s. With lastDebugSubmitMs = 0 the first call goes out, and a
     * call 10 s later is dropped. The timestamp is updated before the request is sent, so a failed
     * send still blocks the next 30 s.
     */
    @Override
    public void submitDebugData(Map<String, Object> debugInfo) {
        if (debugInfo == null) {
            Log.debug("Ignoring null debug data");
            return;
        }

        long nowMs = System.currentTimeMillis();
        if (nowMs - lastDebugSubmitMs < 30_000) {
            Log.debug("Not submitting debug data since it was recently submitted");
            return;
        }
        lastDebugSubmitMs = nowMs;

        String json = gson.toJson(debugInfo);
        Request request = new Request.Builder()
                .url(baseUrl + "/issues")
                .post(RequestBody.create(MEDIA_TYPE, json))
                .build();

        long start = System.nanoTime();
        post(new DebugDataSubmitTask(this, start, request, json));
    }

    void setBehaviorListener(ShareBehaviorsListener behaviorListener) {
        this.behaviorListener = behaviorListener;
    }

    void setEventListener(ShareEventListener eventListener) {
        this.eventListener = eventListener;
    }

    void setEventsSentListener(EventsSentListener eventsSentListener) {
        this.eventsSentListener = eventsSentListener;
    }

    public void setUploadListener(UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }


    public void setSharesListener(SharesListener sharesListener) {
        this.sharesListener = sharesListener;
    }

    /**
     * A non-null id from the upload result is passed to eventListener as the referral code. It is
     * only logged when a listener exists.
     */
    void handleUploadedShare(ShareResult uploadedShare) {
        String userId = uploadedShare.getId();
        if (userId != null && eventListener != null) {
            eventListener.onReferralCode(userId);
            Log.info("Got referral code through share upload: %s", userId);
        }
    }

    /**
     * eventsSentListener is notified even when no scheduler is set. The next run is scheduled in
     * 300000 ms (5 min), or 10000 ms as soon as any record has pending details.
     */
    void rescheduleEvents(List<ShareRecord> events) {
        if (eventsSentListener != null) {
            eventsSentListener.onEventsSent(events);
        }

        if (scheduler != null) {
            long timeout = 5 * 60 * 1000;
            for (ShareRecord sr : events) {
                if (sr.details.pending != null) {
                    timeout = 10 * 1000;
                    break;
                }
            }

            scheduler.schedule(timeout);
        }
    }

    /**
     * file and share must be non-null, since both are dereferenced for the warning before the
     * listener is told.
     */
    void onMediaUploadFailed(File file, Share share) {
        Log.warn("Upload of %s for share %s failed", file.getName(), share.getShareId());
        if (uploadListener != null) {
            uploadListener.onFailed();
        }
    }

    /**
     * Triggers the scheduler right away after a GIF upload, rather than waiting for its next
     * scheduled run.
     */
    void onGifUploaded(File gifFile, Share share) {
        if (uploadListener != null) {
            uploadListener.onGifUploaded(gifFile, share);
        }
        if (scheduler != null) {
            scheduler.trigger();
        }
    }

    void handleEventsResponse(ConfigResponse configResponse) {
        // Without an eventListener only the log, metric and span settings are applied.
        if (eventListener != null) {
            dispatchEvents(configResponse.notifications);

            String userId = configResponse.referralCode;
            if (userId != null) {
                eventListener.onReferralCode(userId);
            }
        }

        Log.applyLogSettings(configResponse.instrumentationRate);
        Log.applyMetricSettings(configResponse.hfInstrumentationRate);
        Log.applySpanSettings(configResponse.lfInstrumentationRate);
    }

    /**
     * Handler.post runs runnables one at a time, in posting order, on the handler's looper thread,
     * so tasks posted here never overlap each other.
     */
    void post(Runnable runnable) {
        handler.post(runnable);
    }
}
