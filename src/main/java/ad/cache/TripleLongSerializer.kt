/*
 * Converts TripleLong, a structure of three optional long elements, to and from a
 * kotlinx.serialization format. deserialize reads a, b and c in order or by index and tracks which
 * ones arrived in a three-bit mask passed to the TripleLong constructor. serialize lets TripleLong
 * write its own elements inside the structure.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.TripleLong

/**
 * kotlinx.serialization serializer for [TripleLong].
 */
@kotlin.OptIn(
    kotlinx.serialization.ExperimentalSerializationApi::class,
    kotlinx.serialization.InternalSerializationApi::class
)
object TripleLongSerializer : GeneratedSerializer<TripleLong> {
    /**
     * Three optional elements; index i sets bit 1 shl i in the mask.
     */
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.d5", this, 3).apply {
            addElement("a", true)
            addElement("b", true)
            addElement("c", true)
        }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        LongSerializer,
        LongSerializer,
        LongSerializer
    )

    override fun deserialize(decoder: Decoder): TripleLong {
        val descriptor = descriptor
        val composite = decoder.beginStructure(descriptor)
        // Bit mask of the elements read from the input
        var seen = 0
        // Elements missing from the input stay 0.
        var a: Long = 0
        var b: Long = 0
        var c: Long = 0
        if (composite.decodeSequentially()) {
            a = composite.decodeLongElement(descriptor, 0)
            b = composite.decodeLongElement(descriptor, 1)
            c = composite.decodeLongElement(descriptor, 2)
            // 7 is binary 111, meaning all three elements were read in order.
            seen = 7
        } else {
            var shouldContinueLoop = true
            // The loop runs until DECODE_DONE. Input with only c present gives seen = 4, and a and
            // b stay 0. Indexes other than 0 to 2 throw UnknownFieldException.
            while (shouldContinueLoop) {
                when (val elementIndex =
                    composite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> shouldContinueLoop =
                        false

                    0 -> {
                        a = composite.decodeLongElement(descriptor, 0)
                        seen = seen or 1
                    }

                    1 -> {
                        b = composite.decodeLongElement(descriptor, 1)
                        seen = seen or 2
                    }

                    2 -> {
                        c = composite.decodeLongElement(descriptor, 2)
                        seen = seen or 4
                    }

                    else -> throw UnknownFieldException(elementIndex)
                }
            }
        }
        // Ends the structure only after the last element has been read.
        composite.endStructure(descriptor)

        // The mask is passed first, ahead of the three values.
        return TripleLong(seen, a, b, c, null)
    }

    override fun serialize(encoder: Encoder, value: TripleLong) {
        val descriptor = descriptor
        val composite = encoder.beginStructure(descriptor)
        // Element output is delegated to TripleLong.write$Self between beginStructure and
        // endStructure.
        TripleLong.`write$Self`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }
}
