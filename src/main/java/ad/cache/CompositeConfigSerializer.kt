/*
 * Converts CompositeConfig to and from a kotlinx.serialization format as a structure of eight
 * optional elements. deserialize reads the elements either in fixed order or by index until the
 * decoder reports the end. It records which elements arrived in a bit mask and hands that mask,
 * with the values, to the CompositeConfig constructor. serialize opens a structure and lets
 * CompositeConfig write its own elements. The two nested element types are handled by
 * TimingConfigSerializer and TripleLongSerializer.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.DoubleSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.CompositeConfig
import tech.jalvalor.core_sdk.core.TimingConfig
import tech.jalvalor.core_sdk.core.TripleLong

/**
 * kotlinx.serialization serializer for [CompositeConfig].
 */
@kotlin.OptIn(
    kotlinx.serialization.ExperimentalSerializationApi::class,
    kotlinx.serialization.InternalSerializationApi::class
)
object CompositeConfigSerializer : GeneratedSerializer<CompositeConfig> {
    /**
     * Each of the eight elements is added as optional, so input may omit any of them. The index
     * order here fixes which bit each element sets in the mask below.
     */
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.d6", this, 8).apply {
            addElement("a", true)
            addElement("b", true)
            addElement("c", true)
            addElement("d", true)
            addElement("e", true)
            addElement("f", true)
            addElement("g", true)
            addElement("h", true)
        }

    /**
     * Element serializers by index, in descriptor order: a string, two TimingConfig, two
     * TripleLong, a double, a long and a boolean.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer,
        TimingConfigSerializer,
        TimingConfigSerializer,
        TripleLongSerializer,
        TripleLongSerializer,
        DoubleSerializer,
        LongSerializer,
        BooleanSerializer
    )

    override fun deserialize(decoder: Decoder): CompositeConfig {
        val descriptor = descriptor
        val composite = decoder.beginStructure(descriptor)
        // Bit mask of the elements read from the input
        var seen = 0
        // Locals start at null, zero or false, so any element missing from the input keeps that
        // value when it is passed to the constructor.
        var a: String? = null
        var b: TimingConfig? = null
        var c: TimingConfig? = null
        var d: TripleLong? = null
        var e: TripleLong? = null
        var f: Double = 0.0
        var g: Long = 0
        var h: Boolean = false
        // This is true only when the decoder promises every element in index order, so all eight
        // are read straight through without asking for an index.
        if (composite.decodeSequentially()) {
            a = composite.decodeStringElement(descriptor, 0)
            b = composite.decodeSerializableElement(descriptor, 1, TimingConfigSerializer)
            c = composite.decodeSerializableElement(descriptor, 2, TimingConfigSerializer)
            d = composite.decodeSerializableElement(descriptor, 3, TripleLongSerializer)
            e = composite.decodeSerializableElement(descriptor, 4, TripleLongSerializer)
            f = composite.decodeDoubleElement(descriptor, 5)
            g = composite.decodeLongElement(descriptor, 6)
            h = composite.decodeBooleanElement(descriptor, 7)
            // 255 is 0xFF, with all eight bits set, since every element was read.
            seen = 255
        } else {
            var shouldContinueLoop = true
            // Each index read sets bit 1 shl index. For example, input holding only a and f ends
            // with seen = 0x1 or 0x20 = 0x21. A repeated primitive key overwrites the earlier
            // value and sets the same bit again.
            while (shouldContinueLoop) {
                // Any index outside 0..7, other than DECODE_DONE, throws UnknownFieldException.
                when (val elementIndex =
                    composite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> shouldContinueLoop =
                        false

                    0 -> {
                        a = composite.decodeStringElement(descriptor, 0)
                        seen = seen or 0x1
                    }

                    1 -> {
                        // The current b is passed as the previous value, which the decoder may use
                        // when the same key appears more than once.
                        b = composite.decodeSerializableElement(
                            descriptor,
                            1,
                            TimingConfigSerializer,
                            b
                        )
                        seen = seen or 0x2
                    }

                    2 -> {
                        c = composite.decodeSerializableElement(
                            descriptor,
                            2,
                            TimingConfigSerializer,
                            c
                        )
                        seen = seen or 0x4
                    }

                    3 -> {
                        d = composite.decodeSerializableElement(
                            descriptor,
                            3,
                            TripleLongSerializer,
                            d
                        )
                        seen = seen or 0x8
                    }

                    4 -> {
                        e = composite.decodeSerializableElement(
                            descriptor,
                            4,
                            TripleLongSerializer,
                            e
                        )
                        seen = seen or 0x10
                    }

                    5 -> {
                        f = composite.decodeDoubleElement(descriptor, 5)
                        seen = seen or 0x20
                    }

                    6 -> {
                        g = composite.decodeLongElement(descriptor, 6)
                        seen = seen or 0x40
                    }

                    7 -> {
                        h = composite.decodeBooleanElement(descriptor, 7)
                        seen = seen or 0x80
                    }

                    else -> throw UnknownFieldException(elementIndex)
                }
            }
        }
        // Closes the structure after all reads are done; the decoder may check here that the input
        // ended properly.
        composite.endStructure(descriptor)

        // The mask travels with the values, so the constructor learns which of the eight elements
        // were present.
        return CompositeConfig(seen, a, b, c, d, e, f, g, h, null)
    }

    override fun serialize(encoder: Encoder, value: CompositeConfig) {
        val descriptor = descriptor
        val composite = encoder.beginStructure(descriptor)
        // Writing the elements is left to CompositeConfig.write$Self, called between
        // beginStructure and endStructure with the same descriptor used for reading.
        CompositeConfig.`write$Self`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }
}
