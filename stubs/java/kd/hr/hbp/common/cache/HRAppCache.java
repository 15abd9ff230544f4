/* Stand-in for the HR base platform: application-wide caches, one per app, kept in memory for the run. */
package kd.hr.hbp.common.cache;

import java.util.HashMap;
import java.util.Map;

public class HRAppCache implements IHRAppCache {
    private static final Map<String, HRAppCache> CACHES = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    /** Empties every app's cache: a new run starts with none. */
    public static synchronized void reset() {
        CACHES.clear();
    }

    public static synchronized IHRAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, a -> new HRAppCache());
    }

    @Override
    public synchronized <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public synchronized void remove(String key) {
        values.remove(key);
    }
}
