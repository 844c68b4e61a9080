package services;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's service locator. The start Activity registers the objects that the engine's Java
 * classes look up by type.
 */
public class Services {
    private static final Services instance = new Services();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static Services instance() {
        return instance;
    }

    public <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    public <T> T get(Class<T> type) {
        return type.cast(services.get(type));
    }

    public Context context() {
        return get(Context.class);
    }

    public Activity activity() {
        return get(Activity.class);
    }
}
