/*
 * Serializes a ConcurrentQueueCollection as a plain list by delegating to ListSerializer, so it
 * shares the list's descriptor. serialize snapshots the backing queue into a list in iteration
 * order. deserialize decodes a list and wraps it in a new ConcurrentLinkedQueue, which keeps that
 * order.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.concurrent.ConcurrentLinkedQueue

class QueueSerializer<T>(elementSerializer: KSerializer<T>) :
    KSerializer<ConcurrentQueueCollection<T>> {
    /**
     * Despite its name, this holds the list serializer built around the element serializer passed
     * to the constructor.
     */
    private val elementSerializer = ListSerializer(elementSerializer)
    override val descriptor: SerialDescriptor
        get() = elementSerializer.descriptor

    override fun serialize(encoder: Encoder, value: ConcurrentQueueCollection<T>) {
        elementSerializer.serialize(encoder, value.backing.toList())
    }

    override fun deserialize(decoder: Decoder): ConcurrentQueueCollection<T> {
        val list = elementSerializer.deserialize(decoder)
        return ConcurrentQueueCollection(ConcurrentLinkedQueue(list))
    }
}
