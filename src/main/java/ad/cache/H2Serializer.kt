/*
 * Reads and writes NetworkInfo with kotlinx.serialization through three optional elements named a,
 * b and c. childSerializers lists their value serializers in index order: String, Int, Int.
 * Decoding reads them in order when the format allows sequential reading, or else by whatever
 * indices the input yields, and records each one seen in a bit mask passed to the NetworkInfo
 * constructor. Encoding lets NetworkInfo.write$Self write the fields between beginStructure and
 * endStructure.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.NetworkInfo

/**
 * Serializer for [NetworkInfo].
 */
internal object H2Serializer : GeneratedSerializer<NetworkInfo> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.h2", this, 3).apply {
            addElement("a", true)
            addElement("b", true)
            addElement("c", true)
        }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer,
        IntSerializer,
        IntSerializer,
    )

    override fun deserialize(decoder: Decoder): NetworkInfo {
        val composite = decoder.beginStructure(descriptor)
        // Bit mask of the elements read from the input
        var mask = 0; var b: String? = null; var c = 0; var d = 0
        // When the decoder reads sequentially, all three elements arrive in order, so the mask is
        // 7 with every bit set.
        if (composite.decodeSequentially()) {
            b = composite.decodeStringElement(descriptor, 0)
            c = composite.decodeIntElement(descriptor, 1)
            d = composite.decodeIntElement(descriptor, 2)
            mask = 7
        } else {
            // Locals b, c and d hold elements a, b and c. Element i sets bit 1 shl i, so input
            // carrying only element c gives mask 4 and leaves b null and c 0. Any other index
            // throws UnknownFieldException.
            var reading = true
            while (reading) {
                val index = composite.decodeElementIndex(descriptor)
                when (index) {
                    CompositeDecoder.DECODE_DONE -> reading = false
                    0 -> { b = composite.decodeStringElement(descriptor, 0); mask = mask or 1 }
                    1 -> { c = composite.decodeIntElement(descriptor, 1); mask = mask or 2 }
                    2 -> { d = composite.decodeIntElement(descriptor, 2); mask = mask or 4 }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        composite.endStructure(descriptor)
        return NetworkInfo(mask, b, c, d, null)
    }

    override fun serialize(encoder: Encoder, value: NetworkInfo) {
        val composite = encoder.beginStructure(descriptor)
        NetworkInfo.`write$Self`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }
}
