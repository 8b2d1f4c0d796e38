// Stand-in for the host platform: a cache that lives as long as its thread (one request).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public final class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static Object get(String key) {
        return CACHE.get().get(key);
    }

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }

    public static void remove(String key) {
        CACHE.get().remove(key);
    }

    /** Ends the "request": drops everything this thread cached. */
    public static void clear() {
        CACHE.get().clear();
    }
}
