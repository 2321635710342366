/*
 * Converts SettingsHolder to and from a one-element structure whose only element, "a", is the
 * settings list, encoded with CopyOnWriteListSerializer over InHouseSerializer. deserialize uses
 * the seen flag to record whether the element appeared and falls back to the no-argument
 * SettingsHolder when it did not. serialize always writes the element.
 */
package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.SettingsHolder

@OptIn(InternalSerializationApi::class)
object WrapperSerializer : GeneratedSerializer<SettingsHolder> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.b2", this, 1).apply {
            // true marks the element optional, so a format may leave it out without an error.
            addElement("a", true)
        }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Must match the serializer used in deserialize and serialize, which build a new
        // CopyOnWriteListSerializer at each use.
        return arrayOf(CopyOnWriteListSerializer(InHouseSerializer))
    }

    override fun deserialize(decoder: Decoder): SettingsHolder {
        val descriptor2 = descriptor
        val beginStructure = decoder.beginStructure(descriptor2)
        // Starts at 1 because sequential decoding always reads the element; the indexed path
        // resets it to 0 until index 0 appears.
        var seen = 1
        var obj: CopyOnWriteListWrapper? = null
        if (beginStructure.decodeSequentially()) {
            // null as the previous value means the list is decoded from scratch.
            obj = beginStructure.decodeSerializableElement(
                descriptor2,
                0,
                CopyOnWriteListSerializer(InHouseSerializer),
                null
            )
        } else {
            seen = 0
            while (true) {
                val decodeElementIndex = beginStructure.decodeElementIndex(descriptor2)
                if (decodeElementIndex == -1) {
                    break
                } else if (decodeElementIndex == 0) {
                    obj = beginStructure.decodeSerializableElement(
                        descriptor2,
                        0,
                        CopyOnWriteListSerializer(InHouseSerializer),
                        obj
                    )
                    seen = 1
                } else {
                    // Any index other than 0 is rejected rather than skipped.
                    throw UnknownFieldException(decodeElementIndex)
                }
            }
        }
        beginStructure.endStructure(descriptor2)
        // the element is optional, so an absent one keeps the default value
        return if (seen != 0) SettingsHolder(obj as CopyOnWriteListWrapper) else SettingsHolder()
    }

    override fun serialize(encoder: Encoder, value: SettingsHolder) {
        val descriptor2 = descriptor
        val beginStructure = encoder.beginStructure(descriptor2)
        // Written unconditionally, with no shouldEncodeElementDefault check, so a default-valued
        // list is still encoded.
        beginStructure.encodeSerializableElement(
            descriptor2,
            0,
            CopyOnWriteListSerializer(InHouseSerializer),
            value.settings
        )
        beginStructure.endStructure(descriptor2)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }
}
