/*
 * Converts SdkSettings to and from a kotlinx.serialization structure of thirteen String elements.
 * Each element is declared non-optional, and the descriptor gives them indexes 0 to 12 by call
 * order. deserialize reads every string either sequentially or by decoded index, recording each
 * arrival as one bit in a mask. The mask and the thirteen strings then go to the SdkSettings
 * constructor. serialize delegates element writing to SdkSettings' write$Self between
 * beginStructure and endStructure.
 */
package ad.cache

import app.errors.UnknownFieldException
import app.serialization.GeneratedSerializer
import app.serialization.StringSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.SdkSettings

object ConfigSerializer : GeneratedSerializer<SdkSettings> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.o5", this, 13).apply {
            addElement("a", isOptional = false)
            addElement("b", isOptional = false)
            addElement("c", isOptional = false)
            addElement("d", isOptional = false)
            addElement("e", isOptional = false)
            addElement("f", isOptional = false)
            addElement("g", isOptional = false)
            addElement("h", isOptional = false)
            addElement("i", isOptional = false)
            addElement("j", isOptional = false)
            addElement("k", isOptional = false)
            addElement("l", isOptional = false)
            addElement("m", isOptional = false)
        }

    /**
     * Thirteen StringSerializer entries, one per element index. Adding an element means extending
     * this array, the descriptor and both decode paths together.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
        )
    }

    override fun deserialize(decoder: Decoder): SdkSettings {
        val descriptor = descriptor
        val compositeDecoder = decoder.beginStructure(descriptor)
        // Bit n is set once element n has been read
        var seenMask = 0
        // An element the input does not supply leaves its local as an empty string. Only the mask
        // shows that it was never read.
        var a = ""
        var b = ""
        var c = ""
        var d = ""
        var e = ""
        var f = ""
        var g = ""
        var h = ""
        var i = ""
        var j = ""
        var k = ""
        var l = ""
        var m = ""
        // Sequential mode supplies all thirteen strings in index order, so the mask is set to
        // 8191, which is 2^13 − 1 or 0x1FFF, bits 0 to 12.
        if (compositeDecoder.decodeSequentially()) {
            a = compositeDecoder.decodeStringElement(descriptor, 0)
            b = compositeDecoder.decodeStringElement(descriptor, 1)
            c = compositeDecoder.decodeStringElement(descriptor, 2)
            d = compositeDecoder.decodeStringElement(descriptor, 3)
            e = compositeDecoder.decodeStringElement(descriptor, 4)
            f = compositeDecoder.decodeStringElement(descriptor, 5)
            g = compositeDecoder.decodeStringElement(descriptor, 6)
            h = compositeDecoder.decodeStringElement(descriptor, 7)
            i = compositeDecoder.decodeStringElement(descriptor, 8)
            j = compositeDecoder.decodeStringElement(descriptor, 9)
            k = compositeDecoder.decodeStringElement(descriptor, 10)
            l = compositeDecoder.decodeStringElement(descriptor, 11)
            m = compositeDecoder.decodeStringElement(descriptor, 12)
            seenMask = 8191
        } else {
            var startFlag = true
            while (startFlag) {
                // Element n sets bit 1 shl n, so index 12 sets 0x1000. A negative unknown-name
                // result or an index above 12 reaches the else branch and throws.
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
                        g = compositeDecoder.decodeStringElement(descriptor, 6)
                        seenMask = seenMask or 0x40
                    }
                    7 -> {
                        h = compositeDecoder.decodeStringElement(descriptor, 7)
                        seenMask = seenMask or 0x80
                    }
                    8 -> {
                        i = compositeDecoder.decodeStringElement(descriptor, 8)
                        seenMask = seenMask or 0x100
                    }
                    9 -> {
                        j = compositeDecoder.decodeStringElement(descriptor, 9)
                        seenMask = seenMask or 0x200
                    }
                    10 -> {
                        k = compositeDecoder.decodeStringElement(descriptor, 10)
                        seenMask = seenMask or 0x400
                    }
                    11 -> {
                        l = compositeDecoder.decodeStringElement(descriptor, 11)
                        seenMask = seenMask or 0x800
                    }
                    // 12 is the highest index, matching the last addElement call, "m".
                    12 -> {
                        m = compositeDecoder.decodeStringElement(descriptor, 12)
                        seenMask = seenMask or 0x1000
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        compositeDecoder.endStructure(descriptor)
        // Worked example: input with only a and m gives seenMask 1 or 0x1000 = 4097, and b through
        // l stay empty.
        return SdkSettings(
            seenMask, a, b, c, d, e, f, g, h, i, j, k, l, m, null
        )
    }

    override fun serialize(encoder: Encoder, value: SdkSettings) {
        val descriptor = descriptor
        val compositeEncoder = encoder.beginStructure(descriptor)
        // Element writing is left entirely to write$Self; this method only opens and closes the
        // structure around it.
        SdkSettings.`write$Self`(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        // No type parameters are declared here, so this defers to the interface's default.
        return super.typeParametersSerializers()
    }
}
