/*
 * Reads and writes RequestLog values as eleven string elements, each marked as not optional in the
 * descriptor. Decoding reads the values either in a fixed order or by element index, depending on
 * the decoder. It tracks which elements arrived in an eleven-bit mask and passes the mask and the
 * values to the RequestLog constructor. Encoding delegates to RequestLog's write$Self between
 * beginStructure and endStructure.
 */
package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.RequestLog

@OptIn(InternalSerializationApi::class)
object RequestLogSerializer : GeneratedSerializer<RequestLog> {
    /**
     * Element names fix the indices 0 to 10 that deserialize uses. Their order must not change, or
     * stored data would be read into the wrong fields.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.i4", this, 11).apply {
            addElement("errorMsg", false)
            addElement("errorCode", false)
            addElement("adId", false)
            addElement("version", false)
            addElement("type", false)
            addElement("isGetDataPresent", false)
            addElement("userId", false)
            addElement("requestBody", false)
            addElement("requestHeaders", false)
            addElement("requestParams", false)
            addElement("requestEndpoint", false)
        }

    /**
     * One String serializer instance fills all eleven slots, since every element is a string.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        String.serializer().run { arrayOf(this, this, this, this, this, this, this, this, this, this, this) }

    override fun deserialize(decoder: Decoder): RequestLog {
        val composite = decoder.beginStructure(descriptor)
        // decodeSequentially is asked before any element is read, because it decides which of the
        // two reading paths below is used.
        val sequential = composite.decodeSequentially()
        // Any element that is absent from the input stays null here.
        var errorMsg = null as String?
        var errorCode = null as String?
        var adId = null as String?
        var version = null as String?
        var type = null as String?
        var isGetDataPresent = null as String?
        var userId = null as String?
        var requestBody = null as String?
        var requestHeaders = null as String?
        var requestParams = null as String?
        var requestEndpoint = null as String?
        // Bit mask of the fields read from the input
        var seenMask = 0

        if (sequential) {
            errorMsg = composite.decodeStringElement(descriptor, 0)
            errorCode = composite.decodeStringElement(descriptor, 1)
            adId = composite.decodeStringElement(descriptor, 2)
            version = composite.decodeStringElement(descriptor, 3)
            type = composite.decodeStringElement(descriptor, 4)
            isGetDataPresent = composite.decodeStringElement(descriptor, 5)
            userId = composite.decodeStringElement(descriptor, 6)
            requestBody = composite.decodeStringElement(descriptor, 7)
            requestHeaders = composite.decodeStringElement(descriptor, 8)
            requestParams = composite.decodeStringElement(descriptor, 9)
            requestEndpoint = composite.decodeStringElement(descriptor, 10)
            // 0x7FF sets the low eleven bits, one for each element.
            seenMask = 0x7FF
        } else {
            var j = 0
            while (true) {
                // Index i sets bit 1 shl i. For example, input with only errorMsg (0) and
                // requestEndpoint (10) gives 1 or 0x400 = 0x401.
                val k = composite.decodeElementIndex(descriptor)
                // -1 ends the loop. An index above 10 throws UnknownFieldException, and decoding
                // stops.
                when (k) {
                    -1 -> break
                    0 -> { errorMsg = composite.decodeStringElement(descriptor, 0); j = j.or(1) }
                    1 -> { errorCode = composite.decodeStringElement(descriptor, 1); j = j.or(2) }
                    2 -> { adId = composite.decodeStringElement(descriptor, 2); j = j.or(4) }
                    3 -> { version = composite.decodeStringElement(descriptor, 3); j = j.or(8) }
                    4 -> { type = composite.decodeStringElement(descriptor, 4); j = j.or(0x10) }
                    5 -> { isGetDataPresent = composite.decodeStringElement(descriptor, 5); j = j.or(0x20) }
                    6 -> { userId = composite.decodeStringElement(descriptor, 6); j = j.or(0x40) }
                    7 -> { requestBody = composite.decodeStringElement(descriptor, 7); j = j.or(0x80) }
                    8 -> { requestHeaders = composite.decodeStringElement(descriptor, 8); j = j.or(0x100) }
                    9 -> { requestParams = composite.decodeStringElement(descriptor, 9); j = j.or(0x200) }
                    10 -> { requestEndpoint = composite.decodeStringElement(descriptor, 10); j = j.or(0x400) }
                    else -> throw UnknownFieldException(k)
                }
            }
            seenMask = j
        }

        composite.endStructure(descriptor)
        // The mask goes first and the eleven strings follow in index order; the last argument is
        // always null.
        return RequestLog(seenMask, errorMsg, errorCode, adId, version, type, isGetDataPresent, userId, requestBody, requestHeaders, requestParams, requestEndpoint, null)
    }

    override fun serialize(encoder: Encoder, value: RequestLog) {
        val composite = encoder.beginStructure(descriptor)
        RequestLog.`write$Self`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()
}
