package ads.mediation;

import com.applovin.mediation.MaxAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * Priority queue for {@link AdControllerBase} entries, ordered by revenue (highest first).
 *
 * <p>Tasks that are no longer {@link AdControllerBase#isReady() ready} at drain time are discarded rather
 * than returned to callers.</p>
 */
public class AdTaskQueue {
    public static final String TAG = "s0";

    /**
     * Comparator that orders tasks by revenue in <em>descending</em> order.
     *
     * <p>Revenue is scaled * 1000 before integer subtraction.</p>
     */
    public static class RevenueComparator implements Comparator {

        /** @return positive if {@code ad2} has higher revenue than {@code ad1}. */
        public int compareRevenue(AdControllerBase ad1, AdControllerBase ad2) {
            MaxAd maxAd2 = ad2.getMaxAd();
            MaxAd maxAd1 = ad1.getMaxAd();
            // Scaling by 1000 and then truncating makes revenues within 0.001 compare equal:
            // 0.0125 and 0.0121 both give 12. Both tasks need a non-null MaxAd.
            int r2 = (int) (maxAd2.getRevenue() * 1000);
            int r1 = (int) (maxAd1.getRevenue() * 1000);
            return r2 - r1;
        }

        /** Delegates to {@link #compareRevenue}. */
        @Override
        public int compare(Object ad1, Object ad2) {
            AdControllerBase adTask1 = (AdControllerBase) ad1;
            AdControllerBase adTask2 = (AdControllerBase) ad2;
            return compareRevenue(adTask1, adTask2);
        }
    }

    /** Name tag used in log messages. */
    public final String name;

    /** The underlying priority queue, sorted by revenue descending. */
    public final Queue queue;

    public AdTaskQueue(String name) {
        // 15 is only the initial capacity; the queue grows as needed.
        queue = new PriorityQueue(15, new RevenueComparator());
        this.name = name;
    }

    /**
     * Drains the queue, returning all still-ready tasks in revenue-descending order.
     *
     * <p>Not-ready tasks are discarded through the iterator. The queue is cleared after the drain.</p>
     *
     * @return Snapshot list of ready tasks; may be empty.
     */
    public synchronized List drain() {
        Iterator iterator = queue.iterator();
        while (iterator.hasNext()) {
            AdControllerBase task = (AdControllerBase) iterator.next();
            if (!task.isReady()) {
                // The iterator is the only safe way to remove entries during iteration.
                iterator.remove();
            }
        }
        // PriorityQueue's iterator has no guaranteed order, so this copy is sorted by revenue explicitly.
        ArrayList returnList = new ArrayList<>(queue);
        Collections.sort(returnList, new RevenueComparator());
        queue.clear();
        AdLog.dTagged(TAG, name + " get " + returnList.size() + ", " + queue.size() + " left");
        return returnList;
    }

}
