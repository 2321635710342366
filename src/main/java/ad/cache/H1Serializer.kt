/*
 * Converts SdkConfigHolder to and from a structure with one optional element a, a copy-on-write
 * list whose items use H2Serializer. Writing delegates to SdkConfigHolder.write$Self. Reading
 * accepts either a sequential read or an indexed loop. It then passes a one-bit mask of whether a
 * was read, the list or null, and a trailing null to the SdkConfigHolder constructor.
 */
package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.SdkConfigHolder

@OptIn(InternalSerializationApi::class)
object H1Serializer: GeneratedSerializer<SdkConfigHolder> {
  override val descriptor: SerialDescriptor

  init {
    val elementCount = 1
    val pluginId = "tech.jalvalor.core_sdk.core.h1"

    val gen = PluginGeneratedSerialDescriptor(pluginId, this, elementCount)
    gen.addElement("a",true)
    descriptor = gen
  }

  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf(CopyOnWriteListSerializer(H2Serializer))
  }

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  override fun serialize(encoder: Encoder, value: SdkConfigHolder): Unit {
    val output = encoder.beginStructure(descriptor)

    SdkConfigHolder.`write$Self`(value, output, descriptor)

    output.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): SdkConfigHolder {
    val input = decoder.beginStructure(descriptor)

    var adZoneConfig: CopyOnWriteListWrapper<*>? = null
    // Bit mask of the elements that were read
    var seen = 0

    var readAll = input.decodeSequentially()
    if (readAll) {
      // Sequential decoding gives no previous list, and seen becomes 1 because a is the only
      // element.
      adZoneConfig = input.decodeSerializableElement(descriptor, 0, CopyOnWriteListSerializer(H2Serializer), null)
      seen = 1
    } else {
      var decode = true
      while (decode) {
        val index = input.decodeElementIndex(descriptor)
        when (index) {
          CompositeDecoder.DECODE_DONE -> decode = false
          0-> {
            adZoneConfig = input.decodeSerializableElement(descriptor, 0, CopyOnWriteListSerializer(H2Serializer), adZoneConfig)
            // Assigning 1 rather than or-ing gives the same mask, as there is a single bit. The
            // prior list is passed in case a appears again.
            seen = 1
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    input.endStructure(descriptor)

    // When a is absent from the input, seen stays 0 and adZoneConfig is null.
    return SdkConfigHolder(seen, adZoneConfig, null)
  }
}
