/*
 * Converts AdZone to and from a structure of seven required String elements named a to g. Writing
 * delegates to AdZone.write$Self between beginStructure and endStructure. Reading decodes all
 * seven in order when the format allows sequential decoding, and otherwise loops over the indices
 * the input reports. It keeps one bit per element read and passes the mask, the seven values and a
 * trailing null to the AdZone constructor. Absence is not checked here, so an absent value reaches
 * the constructor as null with its bit clear.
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
import tech.jalvalor.core_sdk.core.AdZone

@OptIn(InternalSerializationApi::class)
object O3Serializer: GeneratedSerializer<AdZone> {
  override val descriptor: SerialDescriptor

  init {
    val elementCount = 7
    val pluginId = "tech.jalvalor.core_sdk.core.o3"

    val gen = PluginGeneratedSerialDescriptor(pluginId, this, elementCount)
    // false marks each element as required in the descriptor, unlike the optional elements of the
    // other serializers here.
    gen.addElement("a",false)
    gen.addElement("b",false)
    gen.addElement("c",false)
    gen.addElement("d",false)
    gen.addElement("e",false)
    gen.addElement("f",false)
    gen.addElement("g",false)
    descriptor = gen
  }

  override fun childSerializers(): Array<KSerializer<*>> {
    val stringSerializer = String.serializer()
    return arrayOf(
      stringSerializer,
      stringSerializer,
      stringSerializer,
      stringSerializer,
      stringSerializer,
      stringSerializer,
      stringSerializer
    )
  }

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  override fun serialize(encoder: Encoder, value: AdZone): Unit {
    val output = encoder.beginStructure(descriptor)

    AdZone.`write$Self`(value, output, descriptor)

    output.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): AdZone {
    val input = decoder.beginStructure(descriptor)

    var no: String? = null
    var ad: String? = null
    var result: String? = null
    var url: String? = null
    var response: String? = null
    var status: String? = null
    var tests: String? = null
    // Bit mask of the elements that were read
    var seen = 0

    var readAll = input.decodeSequentially()
    if (readAll) {
      no = input.decodeStringElement(descriptor, 0)
      ad = input.decodeStringElement(descriptor, 1)
      result = input.decodeStringElement(descriptor, 2)
      url = input.decodeStringElement(descriptor, 3)
      response = input.decodeStringElement(descriptor, 4)
      status = input.decodeStringElement(descriptor, 5)
      tests = input.decodeStringElement(descriptor, 6)
      // 127 is 0x7F, the low seven bits set, one per element.
      seen = 127
    } else {
      var decode = true
      while (decode) {
        // Input holding only a and c leaves seen = 1 or 4 = 5, with the other five locals null.
        val index = input.decodeElementIndex(descriptor)
        when (index) {
          CompositeDecoder.DECODE_DONE -> decode = false
          0-> {
            no = input.decodeStringElement(descriptor, 0)
            seen = seen or 1
          }
          1-> {
            ad = input.decodeStringElement(descriptor, 1)
            seen = seen or 2
          }
          2-> {
            result = input.decodeStringElement(descriptor, 2)
            seen = seen or 4
          }
          3-> {
            url = input.decodeStringElement(descriptor, 3)
            seen = seen or 8
          }
          4-> {
            response = input.decodeStringElement(descriptor, 4)
            // The bits go on as powers of two written in hex: 0x10 is 16, 0x20 is 32 and 0x40 is
            // 64.
            seen = seen or 0x10
          }
          5-> {
            status = input.decodeStringElement(descriptor, 5)
            seen = seen or 0x20
          }
          6-> {
            tests = input.decodeStringElement(descriptor, 6)
            seen = seen or 0x40
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    input.endStructure(descriptor)

    // The arguments follow the element order a to g, so the locals map to indices 0 to 6 in the
    // order they are declared.
    return AdZone(seen, no, ad, result, url, response, status, tests, null)
  }
}
