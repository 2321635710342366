/*
 * Converts InHouseInfo to and from a fifteen-element kotlinx.serialization structure in which
 * every element is optional. Element indexes 0 to 14 come from descriptor call order, and
 * childSerializers gives their types in the same order: six Strings, two Ints, two Longs, a
 * Double, three Strings and an Int. deserialize decodes each element with the matching typed call
 * and records a bit per element read. It then passes that mask with all fifteen values to the
 * InHouseInfo constructor. serialize runs InHouseInfo's write$Self inside a begun structure.
 */
package ad.cache

import app.errors.UnknownFieldException
import app.serialization.DoubleSerializer
import app.serialization.GeneratedSerializer
import app.serialization.IntSerializer
import app.serialization.LongSerializer
import app.serialization.StringSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.InHouseInfo

object InHouseInfoSerializer : GeneratedSerializer<InHouseInfo> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.h4", this, 15).apply {
            addElement("a", isOptional = true)
            addElement("b", isOptional = true)
            addElement("c", isOptional = true)
            addElement("d", isOptional = true)
            addElement("e", isOptional = true)
            addElement("f", isOptional = true)
            addElement("g", isOptional = true)
            addElement("h", isOptional = true)
            addElement("i", isOptional = true)
            addElement("j", isOptional = true)
            addElement("k", isOptional = true)
            addElement("l", isOptional = true)
            addElement("m", isOptional = true)
            addElement("n", isOptional = true)
            addElement("o", isOptional = true)
        }

    /**
     * The types change at fixed indexes: 6 and 7 are Int, 8 and 9 are Long, 10 is Double and 14 is
     * Int. The decode calls in deserialize must use the same types at those indexes.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            IntSerializer,
            IntSerializer,
            LongSerializer,
            LongSerializer,
            DoubleSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            IntSerializer
        )
    }

    override fun deserialize(decoder: Decoder): InHouseInfo {
        val descriptor = descriptor
        val compositeDecoder = decoder.beginStructure(descriptor)
        // Bit n is set once element n has been read
        var seenMask = 0
        // These are the values used for omitted elements: empty strings, 0 for the Ints, 0L for
        // the Longs and 0.0 for the Double.
        var a = ""
        var b = ""
        var c = ""
        var d = ""
        var e = ""
        var f = ""
        var g = 0
        var h = 0
        var i = 0L
        var j = 0L
        var k = 0.0
        var l = ""
        var m = ""
        var n = ""
        var o = 0
        // Sequential mode reads all fifteen elements in index order and sets the mask to 32767,
        // which is 2^15 − 1 or 0x7FFF.
        if (compositeDecoder.decodeSequentially()) {
            a = compositeDecoder.decodeStringElement(descriptor, 0)
            b = compositeDecoder.decodeStringElement(descriptor, 1)
            c = compositeDecoder.decodeStringElement(descriptor, 2)
            d = compositeDecoder.decodeStringElement(descriptor, 3)
            e = compositeDecoder.decodeStringElement(descriptor, 4)
            f = compositeDecoder.decodeStringElement(descriptor, 5)
            g = compositeDecoder.decodeIntElement(descriptor, 6)
            h = compositeDecoder.decodeIntElement(descriptor, 7)
            i = compositeDecoder.decodeLongElement(descriptor, 8)
            j = compositeDecoder.decodeLongElement(descriptor, 9)
            k = compositeDecoder.decodeDoubleElement(descriptor, 10)
            l = compositeDecoder.decodeStringElement(descriptor, 11)
            m = compositeDecoder.decodeStringElement(descriptor, 12)
            n = compositeDecoder.decodeStringElement(descriptor, 13)
            o = compositeDecoder.decodeIntElement(descriptor, 14)
            seenMask = 32767
        } else {
            var startFlag = true
            while (startFlag) {
                // The loop ends only on DECODE_DONE. A repeated index overwrites the earlier
                // value, and any index outside 0 to 14, including a negative unknown-name result,
                // throws UnknownFieldException.
                when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> startFlag = false
                    0 -> {
                        a = compositeDecoder.decodeStringElement(descriptor, 0)
                        seenMask = seenMask or 1
                    }
                    1 -> {
                        b = compositeDecoder.decodeStringElement(descriptor, 1)
                        seenMask = seenMask or 2
                    }
                    2 -> {
                        c = compositeDecoder.decodeStringElement(descriptor, 2)
                        seenMask = seenMask or 4
                    }
                    3 -> {
                        d = compositeDecoder.decodeStringElement(descriptor, 3)
                        seenMask = seenMask or 8
                    }
                    4 -> {
                        e = compositeDecoder.decodeStringElement(descriptor, 4)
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
                    // Indexes 8 and 9 must be decoded as Long; decoding them as Int would disagree
                    // with the LongSerializer entries in childSerializers.
                    8 -> {
                        i = compositeDecoder.decodeLongElement(descriptor, 8)
                        seenMask = seenMask or 0x100
                    }
                    9 -> {
                        j = compositeDecoder.decodeLongElement(descriptor, 9)
                        seenMask = seenMask or 0x200
                    }
                    // Index 10 is the only Double element.
                    10 -> {
                        k = compositeDecoder.decodeDoubleElement(descriptor, 10)
                        seenMask = seenMask or 0x400
                    }
                    11 -> {
                        l = compositeDecoder.decodeStringElement(descriptor, 11)
                        seenMask = seenMask or 0x800
                    }
                    12 -> {
                        m = compositeDecoder.decodeStringElement(descriptor, 12)
                        seenMask = seenMask or 0x1000
                    }
                    13 -> {
                        n = compositeDecoder.decodeStringElement(descriptor, 13)
                        seenMask = seenMask or 0x2000
                    }
                    // Index 14 is the highest and sets bit 0x4000, the top bit of the 32767 mask.
                    14 -> {
                        o = compositeDecoder.decodeIntElement(descriptor, 14)
                        seenMask = seenMask or 0x4000
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        compositeDecoder.endStructure(descriptor)
        // Worked example: input with only i and o gives seenMask 0x100 or 0x4000 = 16640, and the
        // other thirteen fields keep their defaults.
        return InHouseInfo(
            seenMask, a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, null
        )
    }

    override fun serialize(encoder: Encoder, value: InHouseInfo) {
        val descriptor = descriptor
        val compositeEncoder = encoder.beginStructure(descriptor)
        // write$Self emits the elements, while this method opens and closes the structure around
        // it.
        InHouseInfo.`write$Self`(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }
}
