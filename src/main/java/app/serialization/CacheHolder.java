/*
 * Wraps one ConcurrentHashMap whose only accessor, the static getCache, returns the live map
 * rather than a copy.
 */
package app.serialization;

import java.util.concurrent.ConcurrentHashMap;

final class CacheHolder {

    private final ConcurrentHashMap cache = new ConcurrentHashMap<>();

    public CacheHolder() {
    }

    public static final ConcurrentHashMap getCache(CacheHolder cacheHolder) {
        return cacheHolder.cache;
    }
}
