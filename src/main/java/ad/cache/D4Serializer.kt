/*
 * Converts TimingConfig to and from a structure of four optional Long elements named a to d, under
 * the serial name held in pluginId. Writing delegates to TimingConfig.write$Self between
 * beginStructure and endStructure. Reading takes every element in order when the decoder allows
 * sequential decoding, and otherwise loops over the indices the input reports. Either way it
 * records one bit per element read, then passes the mask, the four values and a trailing null to
 * the TimingConfig constructor.
 */
package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.TimingConfig

@OptIn(InternalSerializationApi::class)
object D4Serializer: GeneratedSerializer<TimingConfig> {
  override val descriptor: SerialDescriptor

  init {
    val elementCount = 4
    val pluginId = "tech.jalvalor.core_sdk.core.d4"

    val gen = PluginGeneratedSerialDescriptor(pluginId, this, elementCount)
    gen.addElement("a",true)
    gen.addElement("b",true)
    gen.addElement("c",true)
    gen.addElement("d",true)
    descriptor = gen
  }

  /**
   * The order must follow the element indices 0 to 3, and each element is a plain Long.
   */
  override fun childSerializers(): Array<KSerializer<*>> {
    val longSerializer = Long.serializer()
    return arrayOf(longSerializer, longSerializer, longSerializer, longSerializer)
  }

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  override fun serialize(encoder: Encoder, value: TimingConfig): Unit {
    val output = encoder.beginStructure(descriptor)

    TimingConfig.`write$Self`(value, output, descriptor)

    output.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): TimingConfig {
    val input = decoder.beginStructure(descriptor)

    var timeLeft: Long = 0
    var time: Long = 0
    var adPayloadExpiry: Long = 0
    var copyOnWriteListEffectFactory: Long = 0
    // Bit mask of the elements that were read
    var seen = 0

    // When true, the format promises all four elements in declared order, so no index loop is
    // needed.
    var readAll = input.decodeSequentially()
    if (readAll) {
      timeLeft = input.decodeLongElement(descriptor, 0)
      time = input.decodeLongElement(descriptor, 1)
      adPayloadExpiry = input.decodeLongElement(descriptor, 2)
      copyOnWriteListEffectFactory = input.decodeLongElement(descriptor, 3)
      // 15 is binary 1111, one bit per element.
      seen = 15
    } else {
      var decode = true
      while (decode) {
        // Returns the next element present in the input, or DECODE_DONE. Absent elements keep 0
        // here: input with only b and d leaves seen = 2 or 8 = 10.
        val index = input.decodeElementIndex(descriptor)
        when (index) {
          CompositeDecoder.DECODE_DONE -> decode = false
          0-> {
            timeLeft = input.decodeLongElement(descriptor, 0)
            seen = seen or 1
          }
          1-> {
            time = input.decodeLongElement(descriptor, 1)
            seen = seen or 2
          }
          2-> {
            adPayloadExpiry = input.decodeLongElement(descriptor, 2)
            seen = seen or 4
          }
          3-> {
            copyOnWriteListEffectFactory = input.decodeLongElement(descriptor, 3)
            seen = seen or 8
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    input.endStructure(descriptor)

    return TimingConfig(seen, timeLeft, time, adPayloadExpiry, copyOnWriteListEffectFactory, null)
  }
}
