/*
 * Reads and writes AdCacheState with kotlinx.serialization as a structure of two list elements: a
 * holds AdNetworkConfig values, and b holds cache entries handled by AdCacheEntrySerializer. The
 * descriptor built in init fixes the element names and order that serialize writes and deserialize
 * reads. childSerializers lists the same serializers in the same order. During decoding, a bit
 * mask records which elements were seen, and that mask is passed to the AdCacheState constructor
 * together with the two lists.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.AdCacheState
import tech.jalvalor.core_sdk.core.AdNetworkConfig
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.UnknownFieldException

/**
 * Serializer for [AdCacheState]; serial name tech.jalvalor.core_sdk.core.i1.
 */
public object AdCacheStateSerializer : GeneratedSerializer<AdCacheState> {
    override val descriptor: SerialDescriptor

    init {
        descriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.i1", this, 2).apply {
            // The false argument marks each element as required in the descriptor.
            addElement("a", false)
            addElement("b", false)
        }
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        ListSerializer(AdNetworkConfig.serializer()),
        ListSerializer(AdCacheEntrySerializer),
    )

    override fun deserialize(decoder: Decoder): AdCacheState {
        var l0: Int
        var l1: Int
        var o0: Any? = null
        var o1: Any? = null
        decoder.beginStructure(descriptor).run {
            // Sequential mode is used by decoders that deliver elements in declaration order
            // without indexes, so both lists are read directly and the mask is set to 3, meaning
            // both present.
            if (decodeSequentially()) {
                o0 = decodeSerializableElement(descriptor, 0, ListSerializer(AdNetworkConfig.serializer()))
                o1 = decodeSerializableElement(descriptor, 1, ListSerializer(AdCacheEntrySerializer))
                l0 = 3
            } else {
                // Otherwise indexes are read until DECODE_DONE. Index 0 sets bit 1 and index 1
                // sets bit 2, so input carrying only b ends with mask 2. A repeated element
                // receives its earlier value as the previous value.
                l0 = 0
                while (true) {
                    when (val l5 = decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break
                        0 -> {
                            l1 = l0 or 1
                            o0 = decodeSerializableElement(descriptor, 0, ListSerializer(AdNetworkConfig.serializer()), o0)
                            l0 = l1
                        }
                        1 -> {
                            l1 = l0 or 2
                            o1 = decodeSerializableElement(descriptor, 1, ListSerializer(AdCacheEntrySerializer), o1)
                            l0 = l1
                        }
                        else -> {
                            // Any index other than 0 or 1 aborts decoding.
                            throw UnknownFieldException(l5)
                        }
                    }
                }
            }
            endStructure(descriptor)
        }
        @Suppress("UNCHECKED_CAST")
        return AdCacheState(
            l0,
            o0 as List<AdNetworkConfig>,
            o1 as List<Any>,
            null,
        )
    }

    override fun serialize(encoder: Encoder, value: AdCacheState) {
        encoder.beginStructure(descriptor).run {
            // Elements are written in descriptor order, a then b, which is the order the
            // sequential decode path expects.
            encodeSerializableElement(descriptor, 0, ListSerializer(AdNetworkConfig.serializer()), value.a)
            encodeSerializableElement(descriptor, 1, ListSerializer(AdCacheEntrySerializer), value.b)
            endStructure(descriptor)
        }
    }
}
