/*
 * Converts AdMeta to and from a two-element kotlinx.serialization structure: a Long at index 0 and
 * a CopyOnWriteListWrapper of records at index 1. The descriptor fixes the element names and
 * indexes, and childSerializers and deserialize both rely on that index order. Decoding gathers
 * values into locals along with a bitmask of the indexes that arrived, then passes both to the
 * AdMeta constructor. Encoding brackets AdMeta's write$Self between beginStructure and
 * endStructure.
 */
package ad.cache

import app.errors.UnknownFieldException
import app.serialization.GeneratedSerializer
import app.serialization.LongSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.AdMeta

object AdMetaSerializer : GeneratedSerializer<AdMeta> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.h5", this, 2).apply {
            addElement("a", isOptional = true)
            addElement("b", isOptional = true)
        }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(LongSerializer, CopyOnWriteListSerializer(RecordSerializer))
    }

    override fun deserialize(decoder: Decoder): AdMeta {
        val descriptor = descriptor
        val compositeDecoder = decoder.beginStructure(descriptor)
        // Bit n is set once element n has been read
        var seenMask = 0
        var a = 0L
        var b: CopyOnWriteListWrapper? = null
        // In sequential mode the format supplies every element in index order with no index
        // lookups, so the mask is set to 3 (bits 0 and 1) in one step.
        if (compositeDecoder.decodeSequentially()) {
            a = compositeDecoder.decodeLongElement(descriptor, 0)
            b = compositeDecoder.decodeSerializableElement(
                descriptor, 1, CopyOnWriteListSerializer(
                    RecordSerializer
                )
            )
            seenMask = 3
        } else {
            var startFlag = true
            while (startFlag) {
                // Negative unknown-name results and any index above 1 fall to the else branch and
                // throw.
                when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> startFlag = false
                    0 -> {
                        a = compositeDecoder.decodeLongElement(descriptor, 0)
                        seenMask = seenMask or 1
                    }
                    1 -> {
                        // b is passed as the previous value; it is still null unless element 1
                        // already appeared in this structure.
                        b = compositeDecoder.decodeSerializableElement(
                            descriptor, 1, CopyOnWriteListSerializer(
                                RecordSerializer
                            ), b
                        )
                        seenMask = seenMask or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        compositeDecoder.endStructure(descriptor)
        // Absent elements keep their defaults: input holding only element 1 gives seenMask 2, a =
        // 0L and a non-null b.
        return AdMeta(seenMask, a, b, null)
    }

    override fun serialize(encoder: Encoder, value: AdMeta) {
        val descriptor = descriptor
        val compositeEncoder = encoder.beginStructure(descriptor)
        AdMeta.`write$Self`(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }
}
