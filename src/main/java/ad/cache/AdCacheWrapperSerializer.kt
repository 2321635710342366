/*
 * Reads and writes AdCacheWrapper with kotlinx.serialization as a structure with one optional
 * element a, a TypedContainer of CacheItem values. serialize hands field writing to
 * AdCacheWrapper.write$Self. deserialize records in a bit mask whether a was seen and passes that
 * mask, with the decoded container or null, to the AdCacheWrapper constructor.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.encoding.CompositeDecoder
import tech.jalvalor.core_sdk.core.AdCacheWrapper

/**
 * Serializer for [AdCacheWrapper]; serial name tech.jalvalor.core_sdk.core.f1.
 */
public object AdCacheWrapperSerializer : GeneratedSerializer<AdCacheWrapper> {

    public override fun serialize(encoder: Encoder, value: AdCacheWrapper) {
        val composite = encoder.beginStructure(descriptor)
        // write$Self writes the wrapper's fields into the open structure between beginStructure
        // and endStructure.
        AdCacheWrapper.`write$Self`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    public override fun deserialize(decoder: Decoder): AdCacheWrapper {
        var l0: Int = 0
        var o1: Any? = null
        decoder.beginStructure(descriptor).run {
            if ((decodeSequentially())) {
                // In sequential mode the single element is always read, and the mask becomes 1.
                o1 = (decodeSerializableElement(descriptor, 0, TypedContainerSerializer(CacheItemSerializer), o1))
                l0 = 1
            } else {
                var l4: Int = 0
                // The loop stops when DECODE_DONE sets l4 to -1. Any unexpected index throws
                // UnknownFieldException.
                while ((l4) >= 0) {when (val l5: Int = (decodeElementIndex(descriptor))) {
                    CompositeDecoder.DECODE_DONE -> l4 = -1
                    0 -> {
                        l0 = l0 or 1
                        o1 = (decodeSerializableElement(descriptor, 0, TypedContainerSerializer(CacheItemSerializer), o1))
                    }
                    else -> throw UnknownFieldException(l5)
                }
                }
            }
            (endStructure(descriptor))
        }
        @Suppress("UNCHECKED_CAST")
        return AdCacheWrapper(
                l0,
                (o1 as (TypedContainer<CacheItem>?)),
               null
        )
    }

    public override val descriptor: SerialDescriptor

    public override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            TypedContainerSerializer(CacheItemSerializer)
        )
    }

    init {
        descriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.f1", this, 1).apply {
            // True marks a as optional, so input without it decodes with mask 0 and a null
            // container.
            addElement("a", true)
        }
    }
}
