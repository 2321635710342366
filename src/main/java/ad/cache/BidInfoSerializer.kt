/*
 * Converts AdNetworkConfig to and from an eight-element kotlinx.serialization structure. The
 * descriptor fixes element names and indexes 0 to 7, and childSerializers lists each element's
 * serializer in that same order: a String, three Doubles, a Boolean, a String and two Ints.
 * deserialize fills typed locals either sequentially or by index lookup, building a bitmask of the
 * elements that were read. It then passes the mask and all eight values to the AdNetworkConfig
 * constructor. serialize hands field writing to AdNetworkConfig's write$Self inside an open
 * structure.
 */
package ad.cache

import app.errors.UnknownFieldException
import app.serialization.BooleanSerializer
import app.serialization.DoubleSerializer
import app.serialization.GeneratedSerializer
import app.serialization.IntSerializer
import app.serialization.StringSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.AdNetworkConfig

object BidInfoSerializer : GeneratedSerializer<AdNetworkConfig> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.g1", this, 8).apply {
            addElement("a", isOptional = true)
            addElement("b", isOptional = true)
            addElement("c", isOptional = true)
            addElement("d", isOptional = true)
            addElement("e", isOptional = true)
            addElement("f", isOptional = true)
            addElement("g", isOptional = true)
            addElement("h", isOptional = true)
        }

    /**
     * Position in this array is the element index, so it must stay aligned with the addElement
     * order and with the decode calls in deserialize.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            DoubleSerializer,
            DoubleSerializer,
            DoubleSerializer,
            BooleanSerializer,
            StringSerializer,
            IntSerializer,
            IntSerializer
        )
    }

    override fun deserialize(decoder: Decoder): AdNetworkConfig {
        val descriptor = descriptor
        val compositeDecoder = decoder.beginStructure(descriptor)
        // Bit n is set once element n has been read
        var seenMask = 0
        // These defaults remain for any element the input omits, for example an empty string for a
        // and 0.0 for b.
        var a = ""
        var b = 0.0
        var c = 0.0
        var d = 0.0
        var e = false
        var f = ""
        var g = 0
        var h = 0
        // Sequential mode reads all eight elements in index order, so the mask becomes 255 (0xFF,
        // bits 0 to 7 all set).
        if (compositeDecoder.decodeSequentially()) {
            a = compositeDecoder.decodeStringElement(descriptor, 0)
            b = compositeDecoder.decodeDoubleElement(descriptor, 1)
            c = compositeDecoder.decodeDoubleElement(descriptor, 2)
            d = compositeDecoder.decodeDoubleElement(descriptor, 3)
            e = compositeDecoder.decodeBooleanElement(descriptor, 4)
            f = compositeDecoder.decodeStringElement(descriptor, 5)
            g = compositeDecoder.decodeIntElement(descriptor, 6)
            h = compositeDecoder.decodeIntElement(descriptor, 7)
            seenMask = 255
        } else {
            var startFlag = true
            while (startFlag) {
                // Elements can arrive in any order. A repeated index overwrites its local, and
                // OR-ing the same bit again leaves the mask unchanged. An index outside 0 to 7
                // throws UnknownFieldException.
                when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> startFlag = false
                    0 -> {
                        a = compositeDecoder.decodeStringElement(descriptor, 0)
                        seenMask = seenMask or 1
                    }
                    1 -> {
                        b = compositeDecoder.decodeDoubleElement(descriptor, 1)
                        seenMask = seenMask or 2
                    }
                    2 -> {
                        c = compositeDecoder.decodeDoubleElement(descriptor, 2)
                        seenMask = seenMask or 4
                    }
                    3 -> {
                        d = compositeDecoder.decodeDoubleElement(descriptor, 3)
                        seenMask = seenMask or 8
                    }
                    4 -> {
                        e = compositeDecoder.decodeBooleanElement(descriptor, 4)
                        seenMask = seenMask or 0x10
                    }
                    5 -> {
                        f = compositeDecoder.decodeStringElement(descriptor, 5)
                        seenMask = seenMask or 0x20
                    }
                    6 -> {
                        g = compositeDecoder.decodeIntElement(descriptor, 6)
                        seenMask = seenMask or 0x40
                    }
                    7 -> {
                        h = compositeDecoder.decodeIntElement(descriptor, 7)
                        seenMask = seenMask or 0x80
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        compositeDecoder.endStructure(descriptor)
        // Worked example: input holding only a and e yields seenMask 0x01 or 0x10 = 17, while
        // every other field keeps its default.
        return AdNetworkConfig(
            seenMask, a, b, c, d, e, f, g, h, null
        )
    }

    override fun serialize(encoder: Encoder, value: AdNetworkConfig) {
        val descriptor = descriptor
        val compositeEncoder = encoder.beginStructure(descriptor)
        // beginStructure has already opened the structure and endStructure closes it, so
        // write$Self only emits the elements.
        AdNetworkConfig.`write$Self`(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }
}
