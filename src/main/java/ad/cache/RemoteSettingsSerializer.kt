/*
 * Reads and writes AdApiConfig through kotlinx.serialization as 32 elements named by their index:
 * element 1 is a list of CoreConfig and all the others are strings. deserialize fills locals from
 * either the sequential or the keyed path, records in a bitmask which elements arrived, and passes
 * both to the AdApiConfig constructor. serialize hands the field writing to AdApiConfig's own
 * write function. The descriptor, childSerializers and both decode paths are tied together by
 * element index, so their order must stay the same.
 */
package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.AdApiConfig

@OptIn(InternalSerializationApi::class)
internal object RemoteSettingsSerializer : GeneratedSerializer<AdApiConfig> {

    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(
            serialName = "tech.jalvalor.core_sdk.core.o1",
            generatedSerializer = this,
            elementsCount = 32,
        ).apply {
            // Each element is registered as not optional, in index order, and its position here is
            // the index used by every decode call.
            addElement("0", false)
            addElement("1", false)
            addElement("2", false)
            addElement("3", false)
            addElement("4", false)
            addElement("5", false)
            addElement("6", false)
            addElement("7", false)
            addElement("8", false)
            addElement("9", false)
            addElement("10", false)
            addElement("11", false)
            addElement("12", false)
            addElement("13", false)
            addElement("14", false)
            addElement("15", false)
            addElement("16", false)
            addElement("17", false)
            addElement("18", false)
            addElement("19", false)
            addElement("20", false)
            addElement("21", false)
            addElement("22", false)
            addElement("23", false)
            addElement("24", false)
            addElement("25", false)
            addElement("26", false)
            addElement("27", false)
            addElement("28", false)
            addElement("29", false)
            addElement("30", false)
            addElement("31", false)
        }

    /**
     * Serializers are listed by element index, so position 1 must stay the CoreConfig list and
     * every other position a string.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(
        String.serializer(),
        ListSerializer(CoreConfigSerializer),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer()
    )

    override fun deserialize(decoder: Decoder): AdApiConfig {
        // Bit i is set once element i has been read.
        var seen = 0
        var activities: String? = null
        var fields: List<CoreConfig>? = null
        // String elements 2..31, stored at their element index.
        val texts = arrayOfNulls<String>(32)
        val local = decoder.beginStructure(descriptor)
        // decodeSequentially is true only for formats that promise every element in declaration
        // order, so this branch reads all 32 by index without asking the decoder which element
        // comes next.
        if (local.decodeSequentially()) {
            activities = local.decodeStringElement(descriptor, 0)
            fields = local.decodeSerializableElement(descriptor, 1, ListSerializer(CoreConfigSerializer), null)
            for (index in 2..31) {
                texts[index] = local.decodeStringElement(descriptor, index)
            }
            // -1 has all 32 bits set, which marks every element as read.
            seen = -1
        } else {
            var readsRequired = true
            // Keys may come in any order or be missing, and the loop runs until DECODE_DONE; a
            // repeated string element overwrites the earlier value, and its bit is already set.
            while (readsRequired) {
                when (val arrayIndex = local.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> readsRequired = false
                    0 -> {
                        activities = local.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        // The list read so far is passed as the previous value, so if element 1
                        // repeats, the list serializer receives the earlier list along with the
                        // new input.
                        fields = local.decodeSerializableElement(
                            descriptor, 1, ListSerializer(CoreConfigSerializer), fields
                        )
                        seen = seen or 2
                    }
                    in 2..31 -> {
                        texts[arrayIndex] = local.decodeStringElement(descriptor, arrayIndex)
                        // For example, element 5 sets bit value 32, and element 31 sets the sign
                        // bit, which makes seen negative.
                        seen = seen or (1 shl arrayIndex)
                    }
                    else -> throw UnknownFieldException(arrayIndex)
                }
            }
        }
        local.endStructure(descriptor)
        // Elements that never arrived stay null here and keep their bit clear in seen, which the
        // constructor receives as its first argument.
        val f = AdApiConfig(
            seen,
            0,
            activities,
            fields,
            texts[2],
            texts[3],
            texts[4],
            texts[5],
            texts[6],
            texts[7],
            texts[8],
            texts[9],
            texts[10],
            texts[11],
            texts[12],
            texts[13],
            texts[14],
            texts[15],
            texts[16],
            texts[17],
            texts[18],
            texts[19],
            texts[20],
            texts[21],
            texts[22],
            texts[23],
            texts[24],
            texts[25],
            texts[26],
            texts[27],
            texts[28],
            texts[29],
            texts[30],
            texts[31],
            null
        )
        return f
    }

    override fun serialize(encoder: Encoder, value: AdApiConfig) {
        val f = value
        val local = encoder.beginStructure(descriptor)
        // The beginStructure and endStructure calls bracket the writes done by write$Self, which
        // gets the same descriptor so the element indices match.
        AdApiConfig.`write$Self`(f, local, descriptor)
        local.endStructure(descriptor)
    }

    /**
     * AdApiConfig takes no type parameters, so the interface default is kept.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()
}
