/*
 * Keeps one AdTaskQueue per ad type, created lazily on first lookup, and hands out a queue's
 * drained items on request.
 */
package ads.mediation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntryRegistry {

    public final Map entries = new HashMap();
    public final String name;

    public EntryRegistry(String name) {
        this.name = name;
    }

    public final AdTaskQueue getOrCreate(String adType) {
        AdTaskQueue entry = (AdTaskQueue) entries.get(adType);
        if (entry == null) {
            entry = new AdTaskQueue(adType);
            // Later lookups of the same type return this same queue.
            entries.put(adType, entry);
        }
        return entry;
    }

    public synchronized List listItems(String adType) {
        ArrayList list = new ArrayList();
        // A null type yields a fresh empty list without creating a queue.
        if (adType == null) return list;
        AdTaskQueue entry = getOrCreate(adType);
        return entry.drain();
    }
}
