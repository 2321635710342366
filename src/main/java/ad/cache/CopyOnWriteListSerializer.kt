/*
 * Lets a CopyOnWriteListWrapper travel as a plain list. Encoding writes the wrapper's backing list
 * through a ListSerializer built from the element serializer. Decoding reads an ordinary list and
 * copies it into a new CopyOnWriteArrayList inside a fresh wrapper. Because the descriptor is the
 * list's own, the encoded form cannot be told apart from an ordinary list.
 */
package ad.cache

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal class CopyOnWriteListSerializer<T>(elementSerializer: KSerializer<T>) : KSerializer<CopyOnWriteListWrapper<T>> {
    private val listSerializer = ListSerializer(elementSerializer)

    override fun deserialize(decoder: Decoder): CopyOnWriteListWrapper<T> = CopyOnWriteListWrapper(CopyOnWriteArrayList(listSerializer.deserialize(decoder)))

    override fun serialize(encoder: Encoder, value: CopyOnWriteListWrapper<T>) = listSerializer.serialize(encoder, value.backing)

    override val descriptor: SerialDescriptor = listSerializer.descriptor
}
