/*
 * Reads and writes NetworkConfig through kotlinx.serialization as four elements, "a" to "d": three
 * strings followed by a list of AdUnit. deserialize collects the elements into locals plus a
 * bitmask of which ones arrived, then builds NetworkConfig from both. serialize wraps
 * NetworkConfig's own write function in beginStructure and endStructure. Element indices 0 to 3
 * link the descriptor, childSerializers and both decode paths, so their order must match.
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
import tech.jalvalor.core_sdk.core.NetworkConfig

@OptIn(InternalSerializationApi::class)
internal object SspConfigSerializer : GeneratedSerializer<NetworkConfig> {

    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(
            serialName = "tech.jalvalor.core_sdk.core.i5",
            generatedSerializer = this,
            elementsCount = 4,
        ).apply {
            addElement("a", false)
            addElement("b", false)
            addElement("c", false)
            addElement("d", false)
        }

    /**
     * Ordered by element index: positions 0 to 2 are strings and position 3 is the AdUnit list.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(
        String.serializer(),
        String.serializer(),
        String.serializer(),
        ListSerializer(AdUnitSerializer)
    )

    override fun deserialize(decoder: Decoder): NetworkConfig {
        // Bit i is set once element i has been read.
        var seen = 0
        var text_sdkName: String? = null
        var text_pub_key: String? = null
        var text_app_id: String? = null
        var recordList_slotList: List<AdUnit>? = null
        val input = decoder.beginStructure(descriptor)

        // When the format guarantees every element in declaration order, all four are read by
        // index in one pass.
        if (input.decodeSequentially()) {
            text_sdkName = input.decodeStringElement(descriptor, 0)
            text_pub_key = input.decodeStringElement(descriptor, 1)
            text_app_id = input.decodeStringElement(descriptor, 2)
            recordList_slotList = input.decodeSerializableElement(
                descriptor, 3, ListSerializer(AdUnitSerializer), null
            )
            // 15 is binary 1111, the bits for all four elements.
            seen = 15
        } else {
            var keepGoing = true
            while (keepGoing) {
                // Elements may arrive in any order, and each sets its own bit; for example,
                // element 2 sets 4, so reading only elements 0 and 3 leaves seen at 9. Any index
                // other than 0 to 3 or DECODE_DONE throws UnknownFieldException.
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> {
                        keepGoing = false
                    }
                    0 -> {
                        text_sdkName = input.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        text_pub_key = input.decodeStringElement(descriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        text_app_id = input.decodeStringElement(descriptor, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        // If element 3 repeats, the earlier list is passed in as the previous
                        // value.
                        recordList_slotList = input.decodeSerializableElement(
                            descriptor, 3, ListSerializer(AdUnitSerializer), recordList_slotList
                        )
                        seen = seen or 8
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)

        // Missing elements reach the constructor as null, with their bit clear in seen.
        return NetworkConfig(
            seen,
            text_sdkName,
            text_pub_key,
            text_app_id,
            recordList_slotList,
            null
        )
    }

    override fun serialize(encoder: Encoder, value: NetworkConfig) {
        val output = encoder.beginStructure(descriptor)
        NetworkConfig.`write$Self`(value, output, descriptor)
        output.endStructure(descriptor)
    }

    /**
     * NetworkConfig takes no type parameters, so the interface default is kept.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> =
        super.typeParametersSerializers()
}
