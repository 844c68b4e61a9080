package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

/**
 * Manages dependencies required by various parts of the code
 */
class DependencyManager {
    /**
     * Single process-wide instance. getInstance(Context) creates it, and getInstance() only reads
     * it.
     */
    private static DependencyManager instance;
    private final Context context;

    /**
     * Each dependency has its own lock, so building one never blocks callers waiting on another. A
     * getter holds only its own lock while it constructs.
     */
    private final Object apiClientLock = new Object();
    private ApiClient apiClient;

    private final Object eventStoreLock = new Object();
    private EventStore eventStore;

    private final Object eventManagerLock = new Object();
    private EventManager eventManager;

    private final Object gsonLock = new Object();
    private Gson gson;

    private final Object recordingManagerLock = new Object();
    private RecordingManager recordingManager;

    private final Object recordingStoreLock = new Object();
    private RecordingStore recordingStore;

    private final Object retryStoreLock = new Object();
    private RetryStore retryStore;

    private final Object shareStoreLock = new Object();
    private ShareStore shareStore;

    private final Object analyticsSessionLock = new Object();
    private AnalyticsSession analyticsSession;

    private final Object prefsLock = new Object();
    private SharedPreferences prefs;

    private final Object shareControllerLock = new Object();
    private ShareController shareController;

    private final Object sharingManagerLock = new Object();
    private SharingManager sharingManager;

    private final Object gifEncoderLock = new Object();
    private GifEncoderFactory gifEncoderFactory;

    /**
     * Returns a Singleton DependencyManager instance given a context
     * @param context Context to initiate DependencyManager instance
     * @return instance of DependencyManager
     */
    synchronized static DependencyManager getInstance(Context context) {
        // Only the first call's context is kept. Later calls return the existing instance and
        // ignore their argument.
        if (instance == null) {
            instance = new DependencyManager(context);
        }
        return instance;
    }

    /**
     * Creates a new DependencyManager
     * @param context Context used to create the dependencies
     */
    private DependencyManager(Context context) {
        this.context = context;
    }

    /**
     * Returns current APIClient
     * @return current APIClient
     */
    ApiClient getApiClient() {
        // Unlike the other getters this never creates the client. createApiClient must have run
        // first, because only that method receives the configuration the client needs.
        synchronized (apiClientLock) {
            if (apiClient == null) {
                throw new IllegalStateException("APIClient is null!");
            }
            return apiClient;
        }
    }

    /**
     * Returns an existing RecordingStore or initiates a new one
     * @return returns RecordingStore
     */
    RecordingStore getRecordingStore() {
        synchronized (recordingStoreLock) {
            if (recordingStore == null) {
                this.recordingStore = new RecordingStore(context);
            }
            return this.recordingStore;
        }
    }

    /**
     * Returns an existing RetryStore or initiates a new one
     * @return current RetryStore
     */
    RetryStore getRetryStore() {
        synchronized (retryStoreLock) {
            if (retryStore == null) {
                this.retryStore = new RetryStore();
            }
            return this.retryStore;
        }
    }

    /**
     * Returns the AnalyticsSession for this DependencyManager
     * @return current AnalyticsSession
     */
    AnalyticsSession getAnalyticsSession() {
        synchronized (analyticsSessionLock) {
            if (analyticsSession == null) {
                analyticsSession = new AnalyticsSessionImpl();
            }
            return analyticsSession;
        }
    }

    /**
     * Returns SharedPreferences in "Context.MODE_PRIVATE" mode.
     * @return SharedPreferences
     */
    SharedPreferences getPrefs() {
        synchronized (prefsLock) {
            if (prefs == null) {
                // The file name is fixed, so every caller of this method shares one preferences
                // file.
                prefs = context.getSharedPreferences("garlador-shared-preferences", Context.MODE_PRIVATE);
            }
            return prefs;
        }
    }

    /**
     * Returns an existing EventStore or initiates a new one
     * @return returns EventStore
     */
    EventStore getEventStore() {
        synchronized (eventStoreLock) {
            if (eventStore == null) {
                this.eventStore = EventStore.create(context);
            }
            return eventStore;
        }
    }

    /**
     * Returns an existing ShareController or initiates a new one
     * @return returns ShareController
     */
    ShareController getShareController() {
        synchronized (shareControllerLock) {
            if (shareController == null) {
                this.shareController = new ShareController();
            }
            return shareController;
        }
    }

    /**
     * Returns an existing EventManager or initiates a new one
     * @return returns EventManager
     */
    EventManager getEventManager() {
        synchronized (eventManagerLock) {
            if (eventManager == null) {
                // EventManager's constructor calls getInstance() and getApiClient().
                // createApiClient must therefore run before the first call here, or this throws
                // IllegalStateException.
                this.eventManager = new EventManager(context);
            }
            return eventManager;
        }
    }

    /**
     * Returns an existing SharingManager or initiates a new one
     * @return current SharingManager
     */
    SharingManager getSharingManager() {
        synchronized (sharingManagerLock) {
            if (sharingManager == null) {
                sharingManager = new SharingManager(context);
            }
            return sharingManager;
        }
    }

    /**
     * Returns an existing GifEncoderFactory or initiates a new one
     * @return current GifEncoderFactory
     */
    GifEncoderFactory getGifEncoderFactory() {
        synchronized (gifEncoderLock) {
            if (gifEncoderFactory == null) {
                gifEncoderFactory = new GifEncoderFactory();
            }
            return gifEncoderFactory;
        }
    }

    /**
     * Returns an existing Gson client or creates and return a new one
     * @return Gson
     */
    Gson getGson() {
        synchronized (gsonLock) {
            if (gson == null) {
                // Built once and shared, so every adapter registered here applies to all JSON
                // handled through this instance. Only the BaseOverflowStrategy serializer is given
                // the context.
                gson = new GsonBuilder()
                        .registerTypeAdapterFactory(new DateTypeAdapterFactory())
                        .registerTypeAdapterFactory(new UriTypeAdapterFactory())
                        .registerTypeAdapter(RingBuffer.class, new RingBufferSerializer())
                        .registerTypeAdapter(Share.class, new ShareSerializer())
                        .registerTypeAdapter(NotificationEvent.class, new NotificationEventDeserializer())
                        .registerTypeAdapter(Recording.class, new RecordingSerializer())
                        .registerTypeAdapter(FrameOverlay.class, new FrameOverlay.Serializer())
                        .registerTypeAdapter(BaseOverflowStrategy.class, new BaseOverflowStrategy.Serializer(context))
                        .registerTypeAdapter(InstrumentedAction.class, new InstrumentedActionSerializer())
                        .create();
            }
            return gson;
        }
    }

    /**
     * Returns an existing RecordingManager or initiates a new one
     * @return returns RecordingManager
     */
    RecordingManager getRecordingManager() {
        synchronized (recordingManagerLock) {
            if (recordingManager == null) {
                this.recordingManager = new RecordingManager(context);
            }
            return recordingManager;
        }
    }

    /**
     * Returns current Singleton DependencyManager instance
     * This method requires an instance has already been initialized to retrieve.
     * @return current instance of DependencyManager
     */
    synchronized static DependencyManager getInstance() {
        // Throws until getInstance(Context) has run once. Callers without a context depend on that
        // ordering.
        if (instance == null) {
            throw new RuntimeException("The DependencyManager must be initialized with a context");
        }
        return instance;
    }

    /**
     * Initiates the APIClient if it doesn't exist yet and returns it
     */
    ApiClient createApiClient(AppConfig appConfig, AuthConfig authConfig, String baseUrl, String appName, String appVersion, String frameworkName, String frameworkVersion) {
        synchronized (apiClientLock) {
            // The arguments are used only on the first call. Later calls return the existing
            // client unchanged, even if the configuration differs.
            if (apiClient == null) {
                // The HTTP cache lives under the app cache directory at Garlador/http.
                File cacheDir = new File(this.context.getCacheDir(), "Garlador");
                apiClient = new ApiClient(appConfig,
                        authConfig,
                        baseUrl,
                        appName,
                        appVersion,
                        frameworkName,
                        frameworkVersion,
                        new File(cacheDir, "http"));
            }
            return apiClient;
        }
    }

    /**
     * Returns an existing ShareStore or initiates a new one
     * @return returns ShareStore
     */
    ShareStore getShareStore(Context context, Uri appIdentifier) {
        synchronized (shareStoreLock) {
            // Same first-call rule as the other getters: a context and appIdentifier passed once
            // the store exists are ignored.
            if (shareStore == null) {
                shareStore = new ShareStore(context, appIdentifier);
            }
            return shareStore;
        }
    }
}
