/*
 * Converts GamParameters to and from a structure of two optional nullable Boolean elements: a for
 * canUseAdBreakerKeywords and b for useLocalSignals. Writing is done inline here. Each element is
 * emitted only when the format asks for defaults or the value is not false, so true and null are
 * written and false is skipped. Reading collects the values with a two-bit mask of the elements
 * seen and passes both to the GamParameters constructor. Absent elements stay null.
 */
package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object GamParametersSerializer: GeneratedSerializer<GamParameters> {
  override val descriptor: SerialDescriptor

  init {
    val elementCount = 2
    val pluginId = "tech.jalvalor.core_sdk.core.GamParameters"

    val gen = PluginGeneratedSerialDescriptor(pluginId, this, elementCount)
    gen.addElement("a",true)
    gen.addElement("b",true)
    descriptor = gen
  }

  override fun childSerializers(): Array<KSerializer<*>> {
    val booleanSerializer = Boolean.serializer()
    // Both elements use the nullable Boolean serializer, so an explicit null can be written and
    // read.
    return arrayOf(booleanSerializer.nullable, booleanSerializer.nullable)
  }

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  override fun serialize(encoder: Encoder, value: GamParameters): Unit {
    val output = encoder.beginStructure(descriptor)

    // With canUseAdBreakerKeywords = false and useLocalSignals = null, and defaults not requested,
    // only element 1 is written, carrying null.
    if(output.shouldEncodeElementDefault(descriptor, 0) || value.canUseAdBreakerKeywords != false) {
      output.encodeNullableSerializableElement(descriptor, 0, Boolean.serializer(), value.canUseAdBreakerKeywords)
    }
    if(output.shouldEncodeElementDefault(descriptor, 1) || value.useLocalSignals != false) {
      output.encodeNullableSerializableElement(descriptor, 1, Boolean.serializer(), value.useLocalSignals)
    }

    output.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): GamParameters {
    val input = decoder.beginStructure(descriptor)

    var canUseAdBreakerKeywords: Boolean? = null
    var useLocalSignals: Boolean? = null
    // Bit mask of the elements that were read
    var seen = 0

    // A sequential read decodes both elements in order with no previous value and sets both bits.
    var readAll = input.decodeSequentially()
    if (readAll) {
      val booleanSerializer = Boolean.serializer()
      canUseAdBreakerKeywords = input.decodeNullableSerializableElement(descriptor, 0, booleanSerializer, null)
      useLocalSignals = input.decodeNullableSerializableElement(descriptor, 1, booleanSerializer, null)
      seen = 3
    } else {
      var decode = true
      while (decode) {
        val index = input.decodeElementIndex(descriptor)
        when (index) {
          CompositeDecoder.DECODE_DONE -> decode = false
          0-> {
            // The value read so far is passed as the previous value in case a appears again.
            canUseAdBreakerKeywords = input.decodeNullableSerializableElement(descriptor, 0, Boolean.serializer(), canUseAdBreakerKeywords)
            seen = seen or 1
          }
          1-> {
            useLocalSignals = input.decodeNullableSerializableElement(descriptor, 1, Boolean.serializer(), useLocalSignals)
            seen = seen or 2
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    input.endStructure(descriptor)

    return GamParameters(seen, canUseAdBreakerKeywords, useLocalSignals)
  }
}
