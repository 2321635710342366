/*
 * Adapts a ConcurrentLinkedQueue to MutableCollection by forwarding every operation to the backing
 * queue, so elements keep insertion order and can be added or removed from several threads without
 * locking. QueueSerializer is named as its serializer, and callers may also reach the queue
 * directly through backing.
 */
package ad.cache

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.serialization.Serializable

@Serializable(with = QueueSerializer::class)
class ConcurrentQueueCollection<T>(
    val backing: ConcurrentLinkedQueue<T> = ConcurrentLinkedQueue<T>()
) : MutableCollection<T> {
    public override fun add(element: T): Boolean = backing.add(element)
    public override fun addAll(elements: Collection<T>): Boolean = backing.addAll(elements)
    public override fun clear(): Unit = backing.clear()
    public override fun iterator(): MutableIterator<T> = backing.iterator()
    public override fun remove(element: T): Boolean = backing.remove(element)
    public override fun removeAll(elements: Collection<T>): Boolean = backing.removeAll(elements)
    public override fun retainAll(elements: Collection<T>): Boolean = backing.retainAll(elements)
    /**
     * On ConcurrentLinkedQueue, size walks the whole queue, so it takes linear time and may
     * already be out of date when other threads change the queue.
     */
    public override val size: Int get() = backing.size
    public override fun contains(element: T): Boolean = backing.contains(element)
    public override fun containsAll(elements: Collection<T>): Boolean = backing.containsAll(elements)
    public override fun isEmpty(): Boolean = backing.isEmpty()
}
