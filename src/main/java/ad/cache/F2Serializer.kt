/*
 * Converts SdkResponseItem to and from a structure of a required String element a and an optional
 * element b, a queue of Long written by QueueSerializer. Writing delegates to
 * SdkResponseItem.write$Self. Reading uses a sequential read or an indexed loop and collects a
 * two-bit mask of the elements read. It then hands the mask, the values and a trailing null to the
 * SdkResponseItem constructor.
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
import tech.jalvalor.core_sdk.core.SdkResponseItem

@OptIn(InternalSerializationApi::class)
object F2Serializer: GeneratedSerializer<SdkResponseItem> {
  override val descriptor: SerialDescriptor

  init {
    val elementCount = 2
    val pluginId = "tech.jalvalor.core_sdk.core.f2"

    val gen = PluginGeneratedSerialDescriptor(pluginId, this, elementCount)
    gen.addElement("a",false)
    gen.addElement("b",true)
    descriptor = gen
  }

  /**
   * Index 0 is the String and index 1 the queue, matching the descriptor order.
   */
  override fun childSerializers(): Array<KSerializer<*>> {
    val queueSerializer = QueueSerializer(Long.serializer())
    return arrayOf(String.serializer(), queueSerializer)
  }

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  override fun serialize(encoder: Encoder, value: SdkResponseItem): Unit {
    val output = encoder.beginStructure(descriptor)

    SdkResponseItem.`write$Self`(value, output, descriptor)

    output.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): SdkResponseItem {
    val input = decoder.beginStructure(descriptor)

    var adId: String? = null
    var queue: ConcurrentQueueCollection<Long>? = null
    // Bit mask of the elements that were read
    var seen = 0

    var readAll = input.decodeSequentially()
    if (readAll) {
      adId = input.decodeStringElement(descriptor, 0)
      queue = input.decodeSerializableElement(descriptor, 1, QueueSerializer(Long.serializer()), null)
      // 3 sets both bits, since a sequential read yields both elements.
      seen = 3
    } else {
      var decode = true
      while (decode) {
        val index = input.decodeElementIndex(descriptor)
        when (index) {
          CompositeDecoder.DECODE_DONE -> decode = false
          0-> {
            adId = input.decodeStringElement(descriptor, 0)
            seen = seen or 1
          }
          1-> {
            // The queue decoded so far is passed as the previous value, so a repeated b reaches
            // QueueSerializer with it.
            queue = input.decodeSerializableElement(descriptor, 1, QueueSerializer(Long.serializer()), queue)
            seen = seen or 2
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    input.endStructure(descriptor)

    // If only a arrives, seen is 1 and queue stays null.
    return SdkResponseItem(seen, adId, queue, null)
  }
}
