/*
 * Reads and writes ServerInfo with kotlinx.serialization through four optional elements named a to
 * d. childSerializers lists their value serializers in the descriptor's index order: Long, an item
 * list of DataItemSerializer, String, String. Decoding reads all four in order when the format
 * allows sequential reading, or else takes whatever indices the input yields, recording each one
 * seen in a bit mask passed to the ServerInfo constructor. Encoding leaves the field writing to
 * ServerInfo.write$Self between opening and closing the structure.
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
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.internal.LongSerializer
import tech.jalvalor.core_sdk.core.ServerInfo

/**
 * Serializer for [ServerInfo].
 */
internal object D1Serializer : GeneratedSerializer<ServerInfo> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.d1", this, 4).apply {
            addElement("a", true)
            addElement("b", true)
            addElement("c", true)
            addElement("d", true)
        }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        LongSerializer,
        ItemListSerializer(DataItemSerializer),
        StringSerializer,
        StringSerializer,
    )

    override fun deserialize(decoder: Decoder): ServerInfo {
        val composite = decoder.beginStructure(descriptor)
        // Bit mask of the elements read from the input
        var mask = 0; var b: InHouseList? = null; var c: String? = null; var d: String? = null; var _mc = 0L
        // Sequential mode is chosen by the decoder and supplies every element in index order, so
        // the mask is set to 15 (bits 1, 2, 4 and 8) without checking.
        if (composite.decodeSequentially()) {
            _mc = composite.decodeLongElement(descriptor, 0)
            b = composite.decodeSerializableElement(descriptor, 1, ItemListSerializer(DataItemSerializer), null) as InHouseList?
            c = composite.decodeStringElement(descriptor, 2)
            d = composite.decodeStringElement(descriptor, 3)
            mask = 15
        } else {
            // Elements may arrive in any order or be missing; element i sets bit 1 shl i, so input
            // with only a and c gives mask 1 or 4 = 5, and absent ones keep null or 0. An index
            // outside 0 to 3 throws UnknownFieldException.
            var reading = true
            while (reading) {
                val index = composite.decodeElementIndex(descriptor)
                when (index) {
                    CompositeDecoder.DECODE_DONE -> reading = false
                    0 -> { _mc = composite.decodeLongElement(descriptor, 0); mask = mask or 1 }
                    // The earlier b is passed as the previous value, so a repeated element can be
                    // merged with it by the decoder.
                    1 -> { b = composite.decodeSerializableElement(descriptor, 1, ItemListSerializer(DataItemSerializer), b) as InHouseList?; mask = mask or 2 }
                    2 -> { c = composite.decodeStringElement(descriptor, 2); mask = mask or 4 }
                    3 -> { d = composite.decodeStringElement(descriptor, 3); mask = mask or 8 }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // endStructure must follow the last read so the decoder can close the object before
        // ServerInfo is built.
        composite.endStructure(descriptor)
        return ServerInfo(mask, _mc, b, c, d, null)
    }

    override fun serialize(encoder: Encoder, value: ServerInfo) {
        val composite = encoder.beginStructure(descriptor)
        ServerInfo.`write$Self`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }
}
