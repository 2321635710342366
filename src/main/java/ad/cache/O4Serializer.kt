/*
 * Converts InHouseConfig to and from a structure of two required elements: a String a and a list b
 * of Config items handled by ConfigSerializer. Writing delegates to InHouseConfig.write$Self.
 * Reading takes both elements in order when the format allows sequential decoding, and otherwise
 * loops over the reported indices. It then hands a two-bit mask of the elements read, both values
 * and a trailing null to the InHouseConfig constructor.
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
import tech.jalvalor.core_sdk.core.InHouseConfig

@OptIn(InternalSerializationApi::class)
object O4Serializer: GeneratedSerializer<InHouseConfig> {
  override val descriptor: SerialDescriptor

  init {
    val elementCount = 2
    val pluginId = "tech.jalvalor.core_sdk.core.o4"

    val gen = PluginGeneratedSerialDescriptor(pluginId, this, elementCount)
    gen.addElement("a",false)
    gen.addElement("b",false)
    descriptor = gen
  }

  override fun childSerializers(): Array<KSerializer<*>> {
    // Index 0 is the String and index 1 the Config list, as in the descriptor.
    val listSerializer = ListSerializer(ConfigSerializer)
    return arrayOf(String.serializer(), listSerializer)
  }

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  override fun serialize(encoder: Encoder, value: InHouseConfig): Unit {
    val output = encoder.beginStructure(descriptor)

    InHouseConfig.`write$Self`(value, output, descriptor)

    output.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): InHouseConfig {
    val input = decoder.beginStructure(descriptor)

    var type: String? = null
    var price: List<Config>? = null
    // Bit mask of the elements that were read
    var seen = 0

    var readAll = input.decodeSequentially()
    if (readAll) {
      type = input.decodeStringElement(descriptor, 0)
      price = input.decodeSerializableElement(descriptor, 1, ListSerializer(ConfigSerializer), null)
      // 3 sets both bits, since a sequential read yields both a and b.
      seen = 3
    } else {
      var decode = true
      while (decode) {
        val index = input.decodeElementIndex(descriptor)
        when (index) {
          CompositeDecoder.DECODE_DONE -> decode = false
          0-> {
            type = input.decodeStringElement(descriptor, 0)
            seen = seen or 1
          }
          1-> {
            // The list decoded so far is passed as the previous value in case b appears again.
            price = input.decodeSerializableElement(descriptor, 1, ListSerializer(ConfigSerializer), price)
            seen = seen or 2
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    input.endStructure(descriptor)

    // If only a arrives, seen is 1 and price is null; the required b is not checked here.
    return InHouseConfig(seen, type, price, null)
  }
}
