/*
 * Reads and writes KeyedOptions as a two-element structure: a string at index 0 and a list handled
 * by CopyOnWriteListSerializer(OptionElementSerializer) at index 1. Deserializing gathers both
 * values and a bit mask of which were present, then passes them to the KeyedOptions constructor.
 * Serializing hands the open encoder to KeyedOptions.write$Self. The descriptor built in init
 * fixes the element order that childSerializers and both decode paths depend on.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.KeyedOptions

/**
 * Serializer for KeyedOptions under the serial name "tech.jalvalor.core_sdk.core.d2". It has two
 * elements: "a", the key string, and "b", the options list.
 */
object DataItemSerializer : GeneratedSerializer<KeyedOptions> {
    override val descriptor: PluginGeneratedSerialDescriptor
    /**
     * The order must match the descriptor indices: the string serializer is at 0 and the list
     * serializer at 1.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(), CopyOnWriteListSerializer(OptionElementSerializer))
    override fun deserialize(decoder: Decoder): KeyedOptions {
        val serialDescriptor: SerialDescriptor = descriptor
        val compositeDecoder = decoder.beginStructure(serialDescriptor)
        var key: String? = null
        var options: CopyOnWriteListWrapper<KeyedOptions>? = null
        // Bit mask of the fields that were read
        var seen = 0
        // In sequential mode both elements are read directly in index order, and the mask is set
        // to 3, meaning both bits are on.
        if (compositeDecoder.decodeSequentially()) {
            key = compositeDecoder.decodeStringElement(serialDescriptor, 0)
            options = compositeDecoder.decodeSerializableElement(serialDescriptor, 1, CopyOnWriteListSerializer(OptionElementSerializer), null) as CopyOnWriteListWrapper<KeyedOptions>?
            seen = 3
        } else {
            var decodeElementIndex: Int
            var flag = true
            while (flag) {
                // Elements may come in any order or be missing: index 0 sets bit 1, index 1 sets
                // bit 2, and DECODE_DONE ends the loop. For example, input holding only b ends
                // with seen = 2 and a null key.
                decodeElementIndex = compositeDecoder.decodeElementIndex(serialDescriptor)
                when (decodeElementIndex) {
                    CompositeDecoder.DECODE_DONE -> {
                        flag = false
                        continue
                    }
                    // 0 = a
                    0 -> {
                        key = compositeDecoder.decodeStringElement(serialDescriptor, 0)
                        seen = seen or 1
                        continue
                    }
                }
                // 1 = b
                if (decodeElementIndex != 1) {
                    // Any index other than 0 or 1 is rejected here.
                    throw UnknownFieldException(decodeElementIndex)
                }
                // The options decoded so far are passed as the previous value, so a repeated b is
                // decoded against the earlier result.
                options = compositeDecoder.decodeSerializableElement(serialDescriptor, 1, CopyOnWriteListSerializer(OptionElementSerializer), options) as CopyOnWriteListWrapper<KeyedOptions>?
                seen = seen or 2
            }
        }
        compositeDecoder.endStructure(serialDescriptor)
        // Passes the presence mask together with the raw values, which may be null; the last
        // argument is null.
        return KeyedOptions(
            seen,
            key,
            options,
            null
        )
    }

    override fun serialize(
        encoder: Encoder,
        value: KeyedOptions
    ) {
        val serialDescriptor: SerialDescriptor = descriptor
        val compositeEncoder: CompositeEncoder = encoder.beginStructure(serialDescriptor)
        // Field writing is delegated to write$Self, which runs between beginStructure and
        // endStructure.
        KeyedOptions.`write$Self`(
            value,
            compositeEncoder,
            serialDescriptor
        )
        compositeEncoder.endStructure(serialDescriptor)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> =
        super.typeParametersSerializers()

    init {
        // Both elements are added with the optional flag set to true, which matches the loop's
        // acceptance of a missing a or b.
        descriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.d2", this, 2).apply {
            addElement("a", true)
            addElement("b", true)
        }
    }
}
