/*
 * Keeps one EntryRegistry per ad type name in a map, creating it on first request, and answers
 * placement lookups through one shared instance held by a nested holder class.
 */
package ads.mediation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Global registry of {@link EntryRegistry} instances, one per ad type, created on first use.
 */
public class AdCacheRegistry {
    public AdCacheRegistry() {
    }

    public abstract static class RegistryHolder {
        public static final AdCacheRegistry INSTANCE = new AdCacheRegistry();
        public static AdCacheRegistry get(){return INSTANCE;}
    }

    public static AdCacheRegistry getInstance() {
        return RegistryHolder.get();
    }

    public final Map<String, EntryRegistry> caches = new HashMap<>();

    public final EntryRegistry getOrCreateBucket(String name) {
        EntryRegistry cache = caches.get(name);
        if (cache == null) {
            cache = new EntryRegistry(name);
            caches.put(name, cache);
        }
        return cache;
    }

    /**
     * Synchronized so that concurrent getAds calls cannot both run the check-then-insert in
     * getOrCreateBucket for the same type.
     */
    public synchronized List<AdControllerBase> getAds(String adType, String placement) {
        return getOrCreateBucket(adType).listItems(placement);
    }
}
