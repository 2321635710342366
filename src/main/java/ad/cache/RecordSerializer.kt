/*
 * Reads and writes BidEntry values as a structure of eight elements: two strings, two longs and
 * four doubles, in the order the descriptor declares them. Every element is marked optional, so
 * input may lack any of them. deserialize records which elements it saw in a bit mask and passes
 * that mask, together with the values, to the BidEntry constructor. serialize hands the writing to
 * BidEntry's own write$Self.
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
import tech.jalvalor.core_sdk.core.BidEntry

@OptIn(InternalSerializationApi::class)
object RecordSerializer : GeneratedSerializer<BidEntry> {
    /**
     * Element names are indexed 0 to 7 in the order added, and those indices are the ones
     * deserialize switches on. The serial name string is used as it stands.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.h6", this, 8).apply {
            addElement("a", true)
            addElement("d", true)
            addElement("e", true)
            addElement("f", true)
            addElement("g", true)
            addElement("i", true)
            addElement("j", true)
            addElement("k", true)
        }

    /**
     * Each entry's type must match the decode call used for the same index in deserialize: String,
     * Long, Double, Long, Double, Double, String, Double.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(String.serializer(), Long.serializer(), Double.serializer(), Long.serializer(), Double.serializer(), Double.serializer(), String.serializer(), Double.serializer())

    override fun deserialize(decoder: Decoder): BidEntry {
        val composite = decoder.beginStructure(descriptor)
        // Elements that are never read keep these starting values: null for the strings and zero
        // for the numbers.
        var firstString = null as String?
        var firstLong = 0L
        var firstDouble = 0.0
        var secondLong = 0L
        var secondDouble = 0.0
        var thirdDouble = 0.0
        var secondString = null as String?
        var fourthDouble = 0.0
        // Bit mask of the fields read from the input
        var seenMask = 0

        // The decoder takes this path when it promises every element in index order, so all eight
        // are read and all eight mask bits are set.
        if (composite.decodeSequentially()) {
            firstString = composite.decodeStringElement(descriptor, 0)
            firstLong = composite.decodeLongElement(descriptor, 1)
            firstDouble = composite.decodeDoubleElement(descriptor, 2)
            secondLong = composite.decodeLongElement(descriptor, 3)
            secondDouble = composite.decodeDoubleElement(descriptor, 4)
            thirdDouble = composite.decodeDoubleElement(descriptor, 5)
            secondString = composite.decodeStringElement(descriptor, 6)
            fourthDouble = composite.decodeDoubleElement(descriptor, 7)
            seenMask = 0xFF
        } else {
            var j = 0
            while (true) {
                // Index i sets bit 1 shl i. For example, input holding only indices 0 and 3 gives
                // a mask of 1 or 8 = 9. A return of -1 ends the loop.
                var k = composite.decodeElementIndex(descriptor)
                // Any index outside 0 to 7 throws UnknownFieldException, so unexpected input stops
                // decoding.
                when (k) {
                    -1 -> break
                    0 -> { firstString = composite.decodeStringElement(descriptor, 0); j = j.or(1) }
                    1 -> { firstLong = composite.decodeLongElement(descriptor, 1); j = j.or(2) }
                    2 -> { firstDouble = composite.decodeDoubleElement(descriptor, 2); j = j.or(4) }
                    3 -> { secondLong = composite.decodeLongElement(descriptor, 3); j = j.or(8) }
                    4 -> { secondDouble = composite.decodeDoubleElement(descriptor, 4); j = j.or(0x10) }
                    5 -> { thirdDouble = composite.decodeDoubleElement(descriptor, 5); j = j.or(0x20) }
                    6 -> { secondString = composite.decodeStringElement(descriptor, 6); j = j.or(0x40) }
                    7 -> { fourthDouble = composite.decodeDoubleElement(descriptor, 7); j = j.or(0x80) }
                    else -> throw UnknownFieldException(k)
                }
            }
            seenMask = j
        }

        composite.endStructure(descriptor)
        // The mask goes first and the eight values follow in index order; the final argument is
        // always null.
        return BidEntry(seenMask, firstString, firstLong, firstDouble, secondLong, secondDouble, thirdDouble, secondString, fourthDouble, null)
    }

    override fun serialize(encoder: Encoder, value: BidEntry) {
        val composite = encoder.beginStructure(descriptor)
        BidEntry.`write$Self`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()
}
