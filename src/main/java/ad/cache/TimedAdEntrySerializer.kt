/*
 * Reads and writes ServerInfo with kotlinx.serialization as three optional elements: a Long a, a
 * TypedContainer of InHouseInfo b, and a Long c. serialize delegates field writing to
 * ServerInfo.write$Self. deserialize collects the values into locals and records which elements
 * were present in a bit mask, then passes the mask and values to the ServerInfo constructor.
 * Elements that are absent leave their locals at 0L or null.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import tech.jalvalor.core_sdk.core.ServerInfo

/**
 * Serializer for [ServerInfo]; serial name tech.jalvalor.core_sdk.core.h3.
 */
public object TimedAdEntrySerializer : GeneratedSerializer<ServerInfo> {

    public override fun serialize(encoder: Encoder, value: ServerInfo) {
        val composite = encoder.beginStructure(descriptor)
        ServerInfo.`write$Self`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    public override fun deserialize(decoder: Decoder): ServerInfo {
        var l0: Int = 0
        var l1: Long = 0L
        var l2: Long = 0L
        var o3: Any? = null
        decoder.beginStructure(descriptor).run {
            if ((decodeSequentially())) {
                // Sequential mode reads a, b and c in order and sets the mask to 7, with every bit
                // set.
                l1 = (decodeLongElement(descriptor, 0))
                o3 = (decodeSerializableElement(descriptor, 1, TypedContainerSerializer(InHouseInfoSerializer), o3))
                l2 = (decodeLongElement(descriptor, 2))
                l0 = 7
            } else {
                var l4: Int = 0
                // Index 0 sets bit 1, index 1 sets bit 2 and index 2 sets bit 4. For example,
                // input with only a and c gives mask 5, and b stays null. The loop ends when
                // DECODE_DONE sets l4 to -1.
                while ((l4) >= 0) {when (val l5: Int = (decodeElementIndex(descriptor))) {
                    CompositeDecoder.DECODE_DONE -> l4 = -1
                    0 -> {
                        l0 = l0 or 1
                        l1 = (decodeLongElement(descriptor, 0))
                    }
                    1 -> {
                        l0 = l0 or 2
                        o3 = (decodeSerializableElement(descriptor, 1, TypedContainerSerializer(InHouseInfoSerializer), o3))
                    }
                    2 -> {
                        l0 = l0 or 4
                        l2 = (decodeLongElement(descriptor, 2))
                    }
                    else -> throw UnknownFieldException(l5)
                }
                }
            }
            (endStructure(descriptor))
        }
        @Suppress("UNCHECKED_CAST")
        return ServerInfo(
                l0,
                l1,
                (o3 as (TypedContainer<InHouseInfo>?)),
                l2,
               null
        )
    }

    public override val descriptor: SerialDescriptor

    public override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            Long.serializer(),
            TypedContainerSerializer(InHouseInfoSerializer),
            Long.serializer()
        )
    }

    init {
        descriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.h3", this, 3).apply {
            // True marks each element as optional, so any of the three may be missing from the
            // input.
            addElement("a", true)
            addElement("b", true)
            addElement("c", true)
        }
    }
}
