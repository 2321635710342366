/*
 * Converts SdkConfig to and from a 40-element structure with kotlinx.serialization. The descriptor
 * fixes each element's name and index, and serialize hands the writing of values to
 * SdkConfig.`write$Self`. deserialize reads the elements back, records in two bitmasks which ones
 * were present, and passes the values and masks to an SdkConfig constructor. childSerializers
 * gives the per-index serializers a format needs. The element order must stay in step across the
 * init block, both decode branches, childSerializers and the constructor call; list elements
 * travel as CopyOnWriteListWrapper through CopyOnWriteListSerializer.
 */
package ad.cache

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.SdkConfig

/**
 * The opt-in is required because PluginGeneratedSerialDescriptor and GeneratedSerializer belong to
 * kotlinx.serialization's internal API.
 */
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
internal object SdkConfigSerializer : GeneratedSerializer<SdkConfig> {
    /**
     * The serial name identifies the structure to formats that record it, and elementsCount must
     * equal the number of addElement calls in init, which is 40.
     */
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor(
            serialName = "tech.jalvalor.core_sdk.core.g3",
            generatedSerializer = this,
            elementsCount = 40,
        )

    /**
     * Registration order assigns the indices: "a" is 0 and "u" is 20. No "v" is registered, so "w"
     * becomes 21, "z" is 24, and "aa" through "ao" are 25 to 39. Passing true marks every element
     * optional, so input may omit any of them and decoding still succeeds with that index's bit
     * left clear. Inserting or reordering a name shifts every later index, and the change must be
     * mirrored in deserialize, childSerializers and SdkConfig.
     */
    init {
        descriptor.addElement("a", true)
        descriptor.addElement("b", true)
        descriptor.addElement("c", true)
        descriptor.addElement("d", true)
        descriptor.addElement("e", true)
        descriptor.addElement("f", true)
        descriptor.addElement("g", true)
        descriptor.addElement("h", true)
        descriptor.addElement("i", true)
        descriptor.addElement("j", true)
        descriptor.addElement("k", true)
        descriptor.addElement("l", true)
        descriptor.addElement("m", true)
        descriptor.addElement("n", true)
        descriptor.addElement("o", true)
        descriptor.addElement("p", true)
        descriptor.addElement("q", true)
        descriptor.addElement("r", true)
        descriptor.addElement("s", true)
        descriptor.addElement("t", true)
        descriptor.addElement("u", true)
        descriptor.addElement("w", true)
        descriptor.addElement("x", true)
        descriptor.addElement("y", true)
        descriptor.addElement("z", true)
        descriptor.addElement("aa", true)
        descriptor.addElement("ab", true)
        descriptor.addElement("ac", true)
        descriptor.addElement("ad", true)
        descriptor.addElement("ae", true)
        descriptor.addElement("af", true)
        descriptor.addElement("ag", true)
        descriptor.addElement("ah", true)
        descriptor.addElement("ai", true)
        descriptor.addElement("aj", true)
        descriptor.addElement("ak", true)
        descriptor.addElement("al", true)
        descriptor.addElement("am", true)
        descriptor.addElement("an", true)
        descriptor.addElement("ao", true)
    }

    /**
     * beginStructure and endStructure must bracket the call; which of the 40 elements get written,
     * and in what form, is decided inside `write$Self`, not here.
     */
    override fun serialize(encoder: Encoder, value: SdkConfig) {
        val compositeOutput: CompositeEncoder = encoder.beginStructure(descriptor)
        SdkConfig.`write$Self`(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }


    /**
     * Builds an SdkConfig through either of two decoding modes; in both, the bitmasks record which
     * elements came from the input, so a decoded zero or null can be told apart from an absent
     * element.
     */
    override fun deserialize(decoder: Decoder): SdkConfig {
        // The local copy means every decode call below, as well as beginStructure and
        // endStructure, receives the same descriptor instance.
        val descriptor: SerialDescriptor = this.descriptor
        val compositeInput: CompositeDecoder = decoder.beginStructure(descriptor)
        // Presence flags: bitmask1 covers elements 0-31, bitmask0 covers elements 32-39
        var bitmask1: Int
        // One String serializer instance serves the five string-list elements 3, 27, 34, 35 and
        // 38; plain string elements use decodeStringElement instead.
        val typeSerial0 = String.serializer()
        var bitmask0: Int
        var booleanElement0: Boolean
        // Held as Any? because element 1 is decoded with AdUnitInfoSerializer. It is cast
        // unchecked when passed to SdkConfig, and a null stays null.
        var listElement1: Any?
        var longElement2: Long
        // The list elements are nullable so the loop branch can start them at null and pass the
        // latest value back to the decoder when an element repeats.
        var listElement3: CopyOnWriteListWrapper<String>?
        var longElement4: Long
        var booleanElement5: Boolean
        var booleanElement6: Boolean
        var doubleElement7: Double
        var intElement8: Int
        var stringElement9: String?
        var intElement10: Int
        var intElement11: Int
        var booleanElement12: Boolean
        var intElement13: Int
        var booleanElement14: Boolean
        var stringElement15: String?
        var longElement16: Long
        var stringElement17: String?
        var stringElement18: String?
        var intElement19: Int
        var doubleElement20: Double
        var booleanElement21: Boolean
        var stringElement22: String?
        var intElement23: Int
        var booleanElement24: Boolean
        var booleanElement25: Boolean
        var booleanElement26: Boolean
        var listElement27: CopyOnWriteListWrapper<String>?
        var intElement28: Int
        var intElement29: Int
        var intElement30: Int
        var intElement31: Int
        var intElement32: Int
        var intElement33: Int
        var listElement34: CopyOnWriteListWrapper<String>?
        var listElement35: CopyOnWriteListWrapper<String>?
        var intElement36: Int
        var intElement37: Int
        var listElement38: CopyOnWriteListWrapper<String>?
        var intElement39: Int
        // decodeSequentially is true only for formats that promise every element in index order
        // with none missing, so this branch reads indices 0 to 39 one after another without asking
        // which index comes next.
        if (compositeInput.decodeSequentially()) {
            booleanElement0 = compositeInput.decodeBooleanElement(descriptor, 0)
            // null is passed as the previous value because nothing has yet been decoded for this
            // element.
            listElement1 =
                compositeInput.decodeSerializableElement(descriptor, 1, CopyOnWriteListSerializer(AdUnitInfoSerializer), null)
            longElement2 = compositeInput.decodeLongElement(descriptor, 2)
            listElement3 =
                compositeInput.decodeSerializableElement(descriptor, 3, CopyOnWriteListSerializer(typeSerial0), null)
            longElement4 = compositeInput.decodeLongElement(descriptor, 4)
            booleanElement5 = compositeInput.decodeBooleanElement(descriptor, 5)
            booleanElement6 = compositeInput.decodeBooleanElement(descriptor, 6)
            doubleElement7 = compositeInput.decodeDoubleElement(descriptor, 7)
            intElement8 = compositeInput.decodeIntElement(descriptor, 8)
            // In this branch the string elements always get a decoded non-null value, unlike the
            // loop branch, where an absent one stays null.
            stringElement9 = compositeInput.decodeStringElement(descriptor, 9)
            intElement10 = compositeInput.decodeIntElement(descriptor, 10)
            intElement11 = compositeInput.decodeIntElement(descriptor, 11)
            booleanElement12 = compositeInput.decodeBooleanElement(descriptor, 12)
            intElement13 = compositeInput.decodeIntElement(descriptor, 13)
            booleanElement14 = compositeInput.decodeBooleanElement(descriptor, 14)
            stringElement15 = compositeInput.decodeStringElement(descriptor, 15)
            longElement16 = compositeInput.decodeLongElement(descriptor, 16)
            stringElement17 = compositeInput.decodeStringElement(descriptor, 17)
            stringElement18 = compositeInput.decodeStringElement(descriptor, 18)
            intElement19 = compositeInput.decodeIntElement(descriptor, 19)
            doubleElement20 = compositeInput.decodeDoubleElement(descriptor, 20)
            booleanElement21 = compositeInput.decodeBooleanElement(descriptor, 21)
            stringElement22 = compositeInput.decodeStringElement(descriptor, 22)
            intElement23 = compositeInput.decodeIntElement(descriptor, 23)
            booleanElement24 = compositeInput.decodeBooleanElement(descriptor, 24)
            booleanElement25 = compositeInput.decodeBooleanElement(descriptor, 25)
            booleanElement26 = compositeInput.decodeBooleanElement(descriptor, 26)
            listElement27 =
                compositeInput.decodeSerializableElement(descriptor, 27, CopyOnWriteListSerializer(typeSerial0), null)
            intElement28 = compositeInput.decodeIntElement(descriptor, 28)
            intElement29 = compositeInput.decodeIntElement(descriptor, 29)
            intElement30 = compositeInput.decodeIntElement(descriptor, 30)
            intElement31 = compositeInput.decodeIntElement(descriptor, 31)
            intElement32 = compositeInput.decodeIntElement(descriptor, 32)
            intElement33 = compositeInput.decodeIntElement(descriptor, 33)
            listElement34 =
                compositeInput.decodeSerializableElement(descriptor, 34, CopyOnWriteListSerializer(typeSerial0), null)
            listElement35 =
                compositeInput.decodeSerializableElement(descriptor, 35, CopyOnWriteListSerializer(typeSerial0), null)
            intElement36 = compositeInput.decodeIntElement(descriptor, 36)
            intElement37 = compositeInput.decodeIntElement(descriptor, 37)
            listElement38 =
                compositeInput.decodeSerializableElement(descriptor, 38, CopyOnWriteListSerializer(typeSerial0), null)
            intElement39 = compositeInput.decodeIntElement(descriptor, 39)
            // Every element was read, so all flags are set: 255 is eight one-bits for elements 32
            // to 39, and -1 is all 32 bits for elements 0 to 31.
            bitmask0 = 255
            bitmask1 = -1
        } else {
            // Here the format chooses the order and may skip or repeat elements, so each index is
            // dispatched as it arrives.
            var decodeMore = true
            bitmask0 = 0
            bitmask1 = 0
            // These start values are what the constructor receives for any element the input
            // omits; that element's bit stays clear, which is how its absence shows in the masks.
            booleanElement0 = false
            listElement1 = null
            longElement2 = 0L
            listElement3 = null
            longElement4 = 0L
            booleanElement5 = false
            booleanElement6 = false
            doubleElement7 = 0.0
            intElement8 = 0
            stringElement9 = null
            intElement10 = 0
            intElement11 = 0
            booleanElement12 = false
            intElement13 = 0
            booleanElement14 = false
            stringElement15 = null
            longElement16 = 0L
            stringElement17 = null
            stringElement18 = null
            intElement19 = 0
            doubleElement20 = 0.0
            booleanElement21 = false
            stringElement22 = null
            intElement23 = 0
            booleanElement24 = false
            booleanElement25 = false
            booleanElement26 = false
            listElement27 = null
            intElement28 = 0
            intElement29 = 0
            intElement30 = 0
            intElement31 = 0
            intElement32 = 0
            intElement33 = 0
            listElement34 = null
            listElement35 = null
            intElement36 = 0
            intElement37 = 0
            listElement38 = null
            intElement39 = 0
            while (decodeMore) {
                // decodeElementIndex yields the next element's index, or -1 once the structure has
                // no more elements, which ends the loop; any other index outside 0 to 39 throws
                // UnknownFieldException before endStructure is called.
                when (val decodeElementIndex = compositeInput.decodeElementIndex(descriptor)) {
                    -1 -> decodeMore = false
                    0 -> {
                        booleanElement0 = compositeInput.decodeBooleanElement(descriptor, 0)
                        // For i below 32, element i sets bit i of bitmask1, the value 1 shl i; for
                        // example, element 9 sets 512 and element 20 sets 1048576.
                        bitmask1 = bitmask1 or 1
                    }
                    1 -> {
                        // The value decoded so far is passed back as the previous value, so if the
                        // input repeats this element the decoder receives the earlier list; a
                        // repeated primitive element simply overwrites its variable.
                        listElement1 = compositeInput.decodeSerializableElement(descriptor, 1, CopyOnWriteListSerializer(AdUnitInfoSerializer), listElement1)
                        bitmask1 = bitmask1 or 2
                    }
                    2 -> {
                        longElement2 = compositeInput.decodeLongElement(descriptor, 2)
                        bitmask1 = bitmask1 or 4
                    }
                    3 -> {
                        listElement3 = compositeInput.decodeSerializableElement(descriptor, 3, CopyOnWriteListSerializer(typeSerial0), listElement3)
                        bitmask1 = bitmask1 or 8
                    }
                    4 -> {
                        longElement4 = compositeInput.decodeLongElement(descriptor, 4)
                        bitmask1 = bitmask1 or 16
                    }
                    5 -> {
                        booleanElement5 = compositeInput.decodeBooleanElement(descriptor, 5)
                        bitmask1 = bitmask1 or 32
                    }
                    6 -> {
                        booleanElement6 = compositeInput.decodeBooleanElement(descriptor, 6)
                        bitmask1 = bitmask1 or 64
                    }
                    7 -> {
                        doubleElement7 = compositeInput.decodeDoubleElement(descriptor, 7)
                        bitmask1 = bitmask1 or 128
                    }
                    8 -> {
                        intElement8 = compositeInput.decodeIntElement(descriptor, 8)
                        bitmask1 = bitmask1 or 256
                    }
                    9 -> {
                        stringElement9 = compositeInput.decodeStringElement(descriptor, 9)
                        bitmask1 = bitmask1 or 512
                    }
                    10 -> {
                        intElement10 = compositeInput.decodeIntElement(descriptor, 10)
                        bitmask1 = bitmask1 or 1024
                    }
                    11 -> {
                        intElement11 = compositeInput.decodeIntElement(descriptor, 11)
                        bitmask1 = bitmask1 or 2048
                    }
                    12 -> {
                        booleanElement12 = compositeInput.decodeBooleanElement(descriptor, 12)
                        bitmask1 = bitmask1 or 4096
                    }
                    13 -> {
                        intElement13 = compositeInput.decodeIntElement(descriptor, 13)
                        bitmask1 = bitmask1 or 8192
                    }
                    14 -> {
                        booleanElement14 = compositeInput.decodeBooleanElement(descriptor, 14)
                        bitmask1 = bitmask1 or 16384
                    }
                    15 -> {
                        stringElement15 = compositeInput.decodeStringElement(descriptor, 15)
                        bitmask1 = bitmask1 or 32768
                    }
                    16 -> {
                        longElement16 = compositeInput.decodeLongElement(descriptor, 16)
                        bitmask1 = bitmask1 or 65536
                    }
                    17 -> {
                        stringElement17 = compositeInput.decodeStringElement(descriptor, 17)
                        bitmask1 = bitmask1 or 131072
                    }
                    18 -> {
                        stringElement18 = compositeInput.decodeStringElement(descriptor, 18)
                        bitmask1 = bitmask1 or 262144
                    }
                    19 -> {
                        intElement19 = compositeInput.decodeIntElement(descriptor, 19)
                        bitmask1 = bitmask1 or 524288
                    }
                    20 -> {
                        doubleElement20 = compositeInput.decodeDoubleElement(descriptor, 20)
                        bitmask1 = bitmask1 or 1048576
                    }
                    21 -> {
                        booleanElement21 = compositeInput.decodeBooleanElement(descriptor, 21)
                        bitmask1 = bitmask1 or 2097152
                    }
                    22 -> {
                        stringElement22 = compositeInput.decodeStringElement(descriptor, 22)
                        bitmask1 = bitmask1 or 4194304
                    }
                    23 -> {
                        intElement23 = compositeInput.decodeIntElement(descriptor, 23)
                        bitmask1 = bitmask1 or 8388608
                    }
                    24 -> {
                        booleanElement24 = compositeInput.decodeBooleanElement(descriptor, 24)
                        bitmask1 = bitmask1 or 16777216
                    }
                    25 -> {
                        booleanElement25 = compositeInput.decodeBooleanElement(descriptor, 25)
                        bitmask1 = bitmask1 or 33554432
                    }
                    26 -> {
                        booleanElement26 = compositeInput.decodeBooleanElement(descriptor, 26)
                        bitmask1 = bitmask1 or 67108864
                    }
                    27 -> {
                        listElement27 = compositeInput.decodeSerializableElement(descriptor, 27, CopyOnWriteListSerializer(typeSerial0), listElement27)
                        bitmask1 = bitmask1 or 134217728
                    }
                    28 -> {
                        intElement28 = compositeInput.decodeIntElement(descriptor, 28)
                        bitmask1 = bitmask1 or 268435456
                    }
                    29 -> {
                        intElement29 = compositeInput.decodeIntElement(descriptor, 29)
                        bitmask1 = bitmask1 or 536870912
                    }
                    30 -> {
                        intElement30 = compositeInput.decodeIntElement(descriptor, 30)
                        bitmask1 = bitmask1 or 1073741824
                    }
                    31 -> {
                        intElement31 = compositeInput.decodeIntElement(descriptor, 31)
                        // Int.MIN_VALUE is 1 shl 31, the sign bit, so bitmask1 turns negative once
                        // element 31 is present; it is still a set of flags, not a count.
                        bitmask1 = bitmask1 or Int.MIN_VALUE
                    }
                    32 -> {
                        intElement32 = compositeInput.decodeIntElement(descriptor, 32)
                        // Elements 32 to 39 continue in bitmask0, starting again at bit 0 with the
                        // value 1 shl (i - 32); for example, element 38 sets 64 and element 39
                        // sets 128, which together with the rest add up to the 255 of the
                        // sequential branch.
                        bitmask0 = bitmask0 or 1
                    }
                    33 -> {
                        intElement33 = compositeInput.decodeIntElement(descriptor, 33)
                        bitmask0 = bitmask0 or 2
                    }
                    34 -> {
                        listElement34 = compositeInput.decodeSerializableElement(descriptor, 34, CopyOnWriteListSerializer(typeSerial0), listElement34)
                        bitmask0 = bitmask0 or 4
                    }
                    35 -> {
                        listElement35 = compositeInput.decodeSerializableElement(descriptor, 35, CopyOnWriteListSerializer(typeSerial0), listElement35)
                        bitmask0 = bitmask0 or 8
                    }
                    36 -> {
                        intElement36 = compositeInput.decodeIntElement(descriptor, 36)
                        bitmask0 = bitmask0 or 16
                    }
                    37 -> {
                        intElement37 = compositeInput.decodeIntElement(descriptor, 37)
                        bitmask0 = bitmask0 or 32
                    }
                    38 -> {
                        listElement38 = compositeInput.decodeSerializableElement(descriptor, 38, CopyOnWriteListSerializer(typeSerial0), listElement38)
                        bitmask0 = bitmask0 or 64
                    }
                    39 -> {
                        intElement39 = compositeInput.decodeIntElement(descriptor, 39)
                        bitmask0 = bitmask0 or 128
                    }
                    else -> throw UnknownFieldException(decodeElementIndex)
                }
            }
        }
        // In either branch this runs only after the last element has been consumed, so the decoder
        // moves past the end of this structure only once all its elements are read.
        compositeInput.endStructure(descriptor)
        // Arguments follow the constructor's order: bitmask1 for elements 0 to 31, then bitmask0
        // for 32 to 39, then the 40 values by index, then a final null.
        return SdkConfig(
            bitmask1,
            bitmask0,
            booleanElement0,
            listElement1.uncheckedCast(),
            longElement2,
            listElement3,
            longElement4,
            booleanElement5,
            booleanElement6,
            doubleElement7,
            intElement8,
            stringElement9,
            intElement10,
            intElement11,
            booleanElement12,
            intElement13,
            booleanElement14,
            stringElement15,
            longElement16,
            stringElement17,
            stringElement18,
            intElement19,
            doubleElement20,
            booleanElement21,
            stringElement22,
            intElement23,
            booleanElement24,
            booleanElement25,
            booleanElement26,
            listElement27,
            intElement28,
            intElement29,
            intElement30,
            intElement31,
            intElement32,
            intElement33,
            listElement34,
            listElement35,
            intElement36,
            intElement37,
            listElement38,
            intElement39,
            null
        )
    }

    /**
     * Returns one serializer per element in index order, so position n must describe the type that
     * deserialize reads for element n. For example, position 9 is the String serializer because
     * element 9 is read with decodeStringElement, and position 1 wraps AdUnitInfoSerializer for
     * the element 1 list.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        // Each list element gets its own CopyOnWriteListSerializer instance, while the string
        // serializer and the four primitive serializers are single instances repeated across their
        // positions.
        val listSerializer1 = CopyOnWriteListSerializer(AdUnitInfoSerializer)
        val stringSerializer = String.serializer()
        val listSerializer3 = CopyOnWriteListSerializer(stringSerializer)
        val listSerializer27 = CopyOnWriteListSerializer(stringSerializer)
        val listSerializer34 = CopyOnWriteListSerializer(stringSerializer)
        val listSerializer35 = CopyOnWriteListSerializer(stringSerializer)
        val listSerializer38 = CopyOnWriteListSerializer(stringSerializer)
        val booleanSerializer = Boolean.serializer()
        val longSerializer = Long.serializer()
        val doubleSerializer = Double.serializer()
        val intSerializer = Int.serializer()
        return arrayOf(
            booleanSerializer, listSerializer1, longSerializer, listSerializer3, longSerializer,
            booleanSerializer, booleanSerializer, doubleSerializer, intSerializer, stringSerializer,
            intSerializer, intSerializer, booleanSerializer, intSerializer, booleanSerializer,
            stringSerializer, longSerializer, stringSerializer, stringSerializer, intSerializer,
            doubleSerializer, booleanSerializer, stringSerializer, intSerializer, booleanSerializer,
            booleanSerializer, booleanSerializer, listSerializer27, intSerializer, intSerializer,
            intSerializer, intSerializer, intSerializer, intSerializer, listSerializer34,
            listSerializer35, intSerializer, intSerializer, listSerializer38, intSerializer
        )
    }

    /**
     * Because T is erased, the cast checks nothing at this point; a value of the wrong type would
     * fail only later, where it is used as its declared type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any?.uncheckedCast(): T = this as T
}
