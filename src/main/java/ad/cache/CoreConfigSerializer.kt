/*
 * Converts AdUnitConfig to and from a kotlinx.serialization structure of 66 required elements: one
 * list of ConfigEntry values and 65 strings. The descriptor fixes each element's position and
 * serial name, and childSerializers gives the matching serializer for each position. deserialize
 * reads the elements either in one fixed pass or one index at a time in any order, records each
 * index it reads in three Int bitmasks, and then builds AdUnitConfig from the masks and the
 * values. serialize opens a structure, hands the writing of every field to AdUnitConfig's
 * write$Self, and closes it. The descriptor, the child serializer array, both decode branches and
 * the constructor arguments all share one index order, so adding or moving a field means changing
 * all of them together.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.AdUnitConfig

/**
 * As a singleton object it keeps no state between calls. The descriptor is built once, and each
 * deserialize call holds its values and masks in locals, so one instance serves every encode and
 * decode.
 */
public object CoreConfigSerializer : GeneratedSerializer<AdUnitConfig> {
    /**
     * The arguments are the serial name, this serializer, and an element count of 66. The count is
     * the number of elements the descriptor reports, and it must equal the number of addElement
     * calls below, the size of the childSerializers array and the highest index handled in
     * deserialize plus one.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "tech.jalvalor.core_sdk.core.o2",
        this,
        66
    ).apply {
        // Elements get their index from the order of these calls. The string is the serial name,
        // which a keyed format such as JSON uses as the key. false marks every element as not
        // optional. Index 0 is named "1", so serial names and indices do not line up.
        addElement("1", false)
        // Index 1 carries the name "3". From here through "23" the name is the index plus 2; for
        // example, index 21 is named "23". No element is named "2".
        addElement("3", false)
        addElement("4", false)
        addElement("5", false)
        addElement("6", false)
        addElement("7", false)
        addElement("8", false)
        addElement("9", false)
        addElement("10", false)
        addElement("11", false)
        // Index 10, named "12", is the only element whose value is a list. It is read with
        // ListSerializer(ConfigEntrySerializer) in childSerializers and in both decode branches,
        // and every other index is read as a plain string.
        addElement("12", false)
        addElement("13", false)
        addElement("14", false)
        addElement("15", false)
        addElement("16", false)
        addElement("17", false)
        addElement("18", false)
        addElement("19", false)
        addElement("20", false)
        addElement("21", false)
        addElement("22", false)
        addElement("23", false)
        // From index 22 the names jump to "25", so each name is the index plus 3, up to index 60,
        // which is named "63". No element is named "24".
        addElement("25", false)
        addElement("26", false)
        addElement("27", false)
        addElement("28", false)
        addElement("29", false)
        addElement("30", false)
        addElement("31", false)
        addElement("32", false)
        addElement("33", false)
        addElement("34", false)
        addElement("35", false)
        addElement("36", false)
        addElement("37", false)
        addElement("38", false)
        addElement("39", false)
        addElement("40", false)
        addElement("41", false)
        addElement("42", false)
        addElement("43", false)
        addElement("44", false)
        addElement("45", false)
        addElement("46", false)
        addElement("47", false)
        addElement("48", false)
        addElement("49", false)
        addElement("50", false)
        addElement("51", false)
        addElement("52", false)
        addElement("53", false)
        addElement("54", false)
        addElement("55", false)
        addElement("56", false)
        addElement("57", false)
        addElement("58", false)
        addElement("59", false)
        addElement("60", false)
        addElement("61", false)
        addElement("62", false)
        addElement("63", false)
        // Index 61 is named "65" (the index plus 4) and index 62 is named "66". The name "64" is
        // not used.
        addElement("65", false)
        addElement("66", false)
        // Indices 63 to 65 are named "68", "69" and "70" (the index plus 5), so "67" is skipped. A
        // keyed decoder therefore maps key "70" to index 65, which is bit 1 of the third mask in
        // deserialize.
        addElement("68", false)
        addElement("69", false)
        addElement("70", false)
    }

    /**
     * Returns one serializer per element in descriptor index order. Position 10 must stay the list
     * serializer so that anything inspecting the child serializers sees the same types that
     * deserialize actually reads.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        // One String serializer instance is reused for all 65 string positions.
        val stringSerializer = String.serializer()
        // The array position equals the descriptor index: positions 0 to 9 are strings, 10 is the
        // ConfigEntry list, and 11 to 65 are strings again.
        return arrayOf(
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            ListSerializer(ConfigEntrySerializer),
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
        )
    }

    /**
     * Rebuilds an AdUnitConfig from the decoder. Each of the 66 elements goes into its own
     * nullable local, and three Int bitmasks record which indices were read. The masks are passed
     * to AdUnitConfig together with the values.
     */
    override fun deserialize(decoder: Decoder): AdUnitConfig {
        // The descriptor is read into a local once, and that same instance is passed to every
        // decoder call, so all index lookups refer to one element table.
        val localDesc: SerialDescriptor = descriptor
        // beginStructure opens the composite value. Every decode call below goes through the
        // returned CompositeDecoder, which must be closed with endStructure after the last
        // element.
        val compositeDecoder: CompositeDecoder = decoder.beginStructure(localDesc)
        // Each local starts as null and is assigned only when its element is decoded. An element
        // missing from the input keeps a null local and a 0 bit in its mask.
        var element0: String? = null
        var element1: String? = null
        var element2: String? = null
        var element3: String? = null
        var element4: String? = null
        var element5: String? = null
        var element6: String? = null
        var element7: String? = null
        var element8: String? = null
        var element9: String? = null
        // This is the only local that is not a String. It holds the decoded ConfigEntry list, and
        // the loop passes it back as the old value if index 10 appears again.
        var element10: List<ConfigEntry>? = null
        var element11: String? = null
        var element12: String? = null
        var element13: String? = null
        var element14: String? = null
        var element15: String? = null
        var element16: String? = null
        var element17: String? = null
        var element18: String? = null
        var element19: String? = null
        var element20: String? = null
        var element21: String? = null
        var element22: String? = null
        var element23: String? = null
        var element24: String? = null
        var element25: String? = null
        var element26: String? = null
        var element27: String? = null
        var element28: String? = null
        var element29: String? = null
        var element30: String? = null
        var element31: String? = null
        var element32: String? = null
        var element33: String? = null
        var element34: String? = null
        var element35: String? = null
        var element36: String? = null
        var element37: String? = null
        var element38: String? = null
        var element39: String? = null
        var element40: String? = null
        var element41: String? = null
        var element42: String? = null
        var element43: String? = null
        var element44: String? = null
        var element45: String? = null
        var element46: String? = null
        var element47: String? = null
        var element48: String? = null
        var element49: String? = null
        var element50: String? = null
        var element51: String? = null
        var element52: String? = null
        var element53: String? = null
        var element54: String? = null
        var element55: String? = null
        var element56: String? = null
        var element57: String? = null
        var element58: String? = null
        var element59: String? = null
        var element60: String? = null
        var element61: String? = null
        var element62: String? = null
        var element63: String? = null
        var element64: String? = null
        // Index 65 is the last element. Indices 64 and 65 do not fit in the first two 32-bit
        // masks, so their bits go into seen2.
        var element65: String? = null
        // Bitmasks of the elements read: 0-31, 32-63 and 64-65
        var seen0: Int = 0
        var seen1: Int = 0
        var seen2: Int = 0
        // decodeSequentially returns true when the format will supply every element in index order
        // with none missing. This branch then reads them straight through without asking for
        // indices. Otherwise the loop below accepts elements in any order and any subset.
        if (compositeDecoder.decodeSequentially()) {
            // Each string is read at a fixed index, and that index must equal the element's
            // position in the descriptor. Index 10 is the one exception: it is decoded with the
            // list serializer.
            element0 = compositeDecoder.decodeStringElement(localDesc, 0)
            element1 = compositeDecoder.decodeStringElement(localDesc, 1)
            element2 = compositeDecoder.decodeStringElement(localDesc, 2)
            element3 = compositeDecoder.decodeStringElement(localDesc, 3)
            element4 = compositeDecoder.decodeStringElement(localDesc, 4)
            element5 = compositeDecoder.decodeStringElement(localDesc, 5)
            element6 = compositeDecoder.decodeStringElement(localDesc, 6)
            element7 = compositeDecoder.decodeStringElement(localDesc, 7)
            element8 = compositeDecoder.decodeStringElement(localDesc, 8)
            element9 = compositeDecoder.decodeStringElement(localDesc, 9)
            // null is passed as the old value because in this branch each element is read exactly
            // once, so there is nothing earlier to combine with.
            element10 = compositeDecoder.decodeSerializableElement(localDesc, 10, ListSerializer(ConfigEntrySerializer), null)
            element11 = compositeDecoder.decodeStringElement(localDesc, 11)
            element12 = compositeDecoder.decodeStringElement(localDesc, 12)
            element13 = compositeDecoder.decodeStringElement(localDesc, 13)
            element14 = compositeDecoder.decodeStringElement(localDesc, 14)
            element15 = compositeDecoder.decodeStringElement(localDesc, 15)
            element16 = compositeDecoder.decodeStringElement(localDesc, 16)
            element17 = compositeDecoder.decodeStringElement(localDesc, 17)
            element18 = compositeDecoder.decodeStringElement(localDesc, 18)
            element19 = compositeDecoder.decodeStringElement(localDesc, 19)
            element20 = compositeDecoder.decodeStringElement(localDesc, 20)
            element21 = compositeDecoder.decodeStringElement(localDesc, 21)
            element22 = compositeDecoder.decodeStringElement(localDesc, 22)
            element23 = compositeDecoder.decodeStringElement(localDesc, 23)
            element24 = compositeDecoder.decodeStringElement(localDesc, 24)
            element25 = compositeDecoder.decodeStringElement(localDesc, 25)
            element26 = compositeDecoder.decodeStringElement(localDesc, 26)
            element27 = compositeDecoder.decodeStringElement(localDesc, 27)
            element28 = compositeDecoder.decodeStringElement(localDesc, 28)
            element29 = compositeDecoder.decodeStringElement(localDesc, 29)
            element30 = compositeDecoder.decodeStringElement(localDesc, 30)
            element31 = compositeDecoder.decodeStringElement(localDesc, 31)
            element32 = compositeDecoder.decodeStringElement(localDesc, 32)
            element33 = compositeDecoder.decodeStringElement(localDesc, 33)
            element34 = compositeDecoder.decodeStringElement(localDesc, 34)
            element35 = compositeDecoder.decodeStringElement(localDesc, 35)
            element36 = compositeDecoder.decodeStringElement(localDesc, 36)
            element37 = compositeDecoder.decodeStringElement(localDesc, 37)
            element38 = compositeDecoder.decodeStringElement(localDesc, 38)
            element39 = compositeDecoder.decodeStringElement(localDesc, 39)
            element40 = compositeDecoder.decodeStringElement(localDesc, 40)
            element41 = compositeDecoder.decodeStringElement(localDesc, 41)
            element42 = compositeDecoder.decodeStringElement(localDesc, 42)
            element43 = compositeDecoder.decodeStringElement(localDesc, 43)
            element44 = compositeDecoder.decodeStringElement(localDesc, 44)
            element45 = compositeDecoder.decodeStringElement(localDesc, 45)
            element46 = compositeDecoder.decodeStringElement(localDesc, 46)
            element47 = compositeDecoder.decodeStringElement(localDesc, 47)
            element48 = compositeDecoder.decodeStringElement(localDesc, 48)
            element49 = compositeDecoder.decodeStringElement(localDesc, 49)
            element50 = compositeDecoder.decodeStringElement(localDesc, 50)
            element51 = compositeDecoder.decodeStringElement(localDesc, 51)
            element52 = compositeDecoder.decodeStringElement(localDesc, 52)
            element53 = compositeDecoder.decodeStringElement(localDesc, 53)
            element54 = compositeDecoder.decodeStringElement(localDesc, 54)
            element55 = compositeDecoder.decodeStringElement(localDesc, 55)
            element56 = compositeDecoder.decodeStringElement(localDesc, 56)
            element57 = compositeDecoder.decodeStringElement(localDesc, 57)
            element58 = compositeDecoder.decodeStringElement(localDesc, 58)
            element59 = compositeDecoder.decodeStringElement(localDesc, 59)
            element60 = compositeDecoder.decodeStringElement(localDesc, 60)
            element61 = compositeDecoder.decodeStringElement(localDesc, 61)
            element62 = compositeDecoder.decodeStringElement(localDesc, 62)
            element63 = compositeDecoder.decodeStringElement(localDesc, 63)
            element64 = compositeDecoder.decodeStringElement(localDesc, 64)
            element65 = compositeDecoder.decodeStringElement(localDesc, 65)
            // Every element was read, so all 32 bits of seen0 and seen1 are set. In two's
            // complement, -1 is the Int with all 32 bits set.
            seen0 = -1
            seen1 = -1
            // seen2 uses only bits 0 and 1, for indices 64 and 65, so a full seen2 is 3 (binary
            // 11), not -1.
            seen2 = 3
        } else {
            // The loop runs until the decoder reports the end of the structure. Elements may
            // arrive in any order, and any of them may be absent.
            var readMore = true
            while (readMore) {
                // decodeElementIndex returns the next element's position in the descriptor; a
                // keyed format finds it by matching the serial name. -1 is
                // CompositeDecoder.DECODE_DONE, which marks the end of the structure.
                val index: Int = compositeDecoder.decodeElementIndex(localDesc)
                when (index) {
                    -1 -> {
                        // This is the loop's only normal exit. endStructure is called after the
                        // loop.
                        readMore = false
                    }

                    0 -> {
                        // Element i sets bit (i mod 32) of mask number (i / 32); for index 0 that
                        // is bit 0 of seen0, value 1. OR leaves an already set bit as it is, so a
                        // repeated element keeps its bit while its later string replaces the
                        // earlier one.
                        seen0 = seen0 or 1
                        element0 = compositeDecoder.decodeStringElement(localDesc, 0)
                    }

                    1 -> {
                        seen0 = seen0 or 2
                        element1 = compositeDecoder.decodeStringElement(localDesc, 1)
                    }

                    2 -> {
                        seen0 = seen0 or 4
                        element2 = compositeDecoder.decodeStringElement(localDesc, 2)
                    }

                    3 -> {
                        seen0 = seen0 or 8
                        element3 = compositeDecoder.decodeStringElement(localDesc, 3)
                    }

                    4 -> {
                        seen0 = seen0 or 16
                        element4 = compositeDecoder.decodeStringElement(localDesc, 4)
                    }

                    5 -> {
                        seen0 = seen0 or 32
                        element5 = compositeDecoder.decodeStringElement(localDesc, 5)
                    }

                    6 -> {
                        seen0 = seen0 or 64
                        element6 = compositeDecoder.decodeStringElement(localDesc, 6)
                    }

                    7 -> {
                        seen0 = seen0 or 128
                        element7 = compositeDecoder.decodeStringElement(localDesc, 7)
                    }

                    8 -> {
                        seen0 = seen0 or 256
                        element8 = compositeDecoder.decodeStringElement(localDesc, 8)
                    }

                    9 -> {
                        seen0 = seen0 or 512
                        element9 = compositeDecoder.decodeStringElement(localDesc, 9)
                    }

                    10 -> {
                        // Index 10 is bit 10 of seen0, and 2^10 = 1024. Each index up to 30 uses
                        // twice the value of the one before it.
                        seen0 = seen0 or 1024
                        // The list read earlier, if any, is passed as the old value. A format that
                        // supports merging can then combine a repeated element 10 with the list
                        // already held instead of starting over. On the first read this value is
                        // null.
                        element10 = compositeDecoder.decodeSerializableElement(localDesc, 10, ListSerializer(ConfigEntrySerializer), element10)
                    }

                    11 -> {
                        seen0 = seen0 or 2048
                        element11 = compositeDecoder.decodeStringElement(localDesc, 11)
                    }

                    12 -> {
                        seen0 = seen0 or 4096
                        element12 = compositeDecoder.decodeStringElement(localDesc, 12)
                    }

                    13 -> {
                        seen0 = seen0 or 8192
                        element13 = compositeDecoder.decodeStringElement(localDesc, 13)
                    }

                    14 -> {
                        seen0 = seen0 or 16384
                        element14 = compositeDecoder.decodeStringElement(localDesc, 14)
                    }

                    15 -> {
                        seen0 = seen0 or 32768
                        element15 = compositeDecoder.decodeStringElement(localDesc, 15)
                    }

                    16 -> {
                        seen0 = seen0 or 65536
                        element16 = compositeDecoder.decodeStringElement(localDesc, 16)
                    }

                    17 -> {
                        seen0 = seen0 or 131072
                        element17 = compositeDecoder.decodeStringElement(localDesc, 17)
                    }

                    18 -> {
                        seen0 = seen0 or 262144
                        element18 = compositeDecoder.decodeStringElement(localDesc, 18)
                    }

                    19 -> {
                        seen0 = seen0 or 524288
                        element19 = compositeDecoder.decodeStringElement(localDesc, 19)
                    }

                    20 -> {
                        seen0 = seen0 or 1048576
                        element20 = compositeDecoder.decodeStringElement(localDesc, 20)
                    }

                    21 -> {
                        seen0 = seen0 or 2097152
                        element21 = compositeDecoder.decodeStringElement(localDesc, 21)
                    }

                    22 -> {
                        seen0 = seen0 or 4194304
                        element22 = compositeDecoder.decodeStringElement(localDesc, 22)
                    }

                    23 -> {
                        seen0 = seen0 or 8388608
                        element23 = compositeDecoder.decodeStringElement(localDesc, 23)
                    }

                    24 -> {
                        seen0 = seen0 or 16777216
                        element24 = compositeDecoder.decodeStringElement(localDesc, 24)
                    }

                    25 -> {
                        seen0 = seen0 or 33554432
                        element25 = compositeDecoder.decodeStringElement(localDesc, 25)
                    }

                    26 -> {
                        seen0 = seen0 or 67108864
                        element26 = compositeDecoder.decodeStringElement(localDesc, 26)
                    }

                    27 -> {
                        seen0 = seen0 or 134217728
                        element27 = compositeDecoder.decodeStringElement(localDesc, 27)
                    }

                    28 -> {
                        seen0 = seen0 or 268435456
                        element28 = compositeDecoder.decodeStringElement(localDesc, 28)
                    }

                    29 -> {
                        seen0 = seen0 or 536870912
                        element29 = compositeDecoder.decodeStringElement(localDesc, 29)
                    }

                    30 -> {
                        seen0 = seen0 or 1073741824
                        element30 = compositeDecoder.decodeStringElement(localDesc, 30)
                    }

                    31 -> {
                        // Bit 31 is the sign bit, so it is written as Integer.MIN_VALUE
                        // (-2147483648, which is 1 shl 31). After index 31 is read, seen0 is
                        // negative, and the other bits are unaffected.
                        seen0 = seen0 or Integer.MIN_VALUE
                        element31 = compositeDecoder.decodeStringElement(localDesc, 31)
                    }

                    32 -> {
                        // Index 32 starts the second mask at bit 0: 32 / 32 = 1 selects seen1, and
                        // 32 mod 32 = 0 gives the value 1.
                        seen1 = seen1 or 1
                        element32 = compositeDecoder.decodeStringElement(localDesc, 32)
                    }

                    33 -> {
                        seen1 = seen1 or 2
                        element33 = compositeDecoder.decodeStringElement(localDesc, 33)
                    }

                    34 -> {
                        seen1 = seen1 or 4
                        element34 = compositeDecoder.decodeStringElement(localDesc, 34)
                    }

                    35 -> {
                        seen1 = seen1 or 8
                        element35 = compositeDecoder.decodeStringElement(localDesc, 35)
                    }

                    36 -> {
                        seen1 = seen1 or 16
                        element36 = compositeDecoder.decodeStringElement(localDesc, 36)
                    }

                    37 -> {
                        seen1 = seen1 or 32
                        element37 = compositeDecoder.decodeStringElement(localDesc, 37)
                    }

                    38 -> {
                        seen1 = seen1 or 64
                        element38 = compositeDecoder.decodeStringElement(localDesc, 38)
                    }

                    39 -> {
                        seen1 = seen1 or 128
                        element39 = compositeDecoder.decodeStringElement(localDesc, 39)
                    }

                    40 -> {
                        seen1 = seen1 or 256
                        element40 = compositeDecoder.decodeStringElement(localDesc, 40)
                    }

                    41 -> {
                        seen1 = seen1 or 512
                        element41 = compositeDecoder.decodeStringElement(localDesc, 41)
                    }

                    42 -> {
                        seen1 = seen1 or 1024
                        element42 = compositeDecoder.decodeStringElement(localDesc, 42)
                    }

                    43 -> {
                        seen1 = seen1 or 2048
                        element43 = compositeDecoder.decodeStringElement(localDesc, 43)
                    }

                    44 -> {
                        seen1 = seen1 or 4096
                        element44 = compositeDecoder.decodeStringElement(localDesc, 44)
                    }

                    45 -> {
                        // For example, index 45 goes to seen1 because 45 / 32 = 1, and uses bit 45
                        // - 32 = 13. The value ORed in is therefore 2^13 = 8192.
                        seen1 = seen1 or 8192
                        element45 = compositeDecoder.decodeStringElement(localDesc, 45)
                    }

                    46 -> {
                        seen1 = seen1 or 16384
                        element46 = compositeDecoder.decodeStringElement(localDesc, 46)
                    }

                    47 -> {
                        seen1 = seen1 or 32768
                        element47 = compositeDecoder.decodeStringElement(localDesc, 47)
                    }

                    48 -> {
                        seen1 = seen1 or 65536
                        element48 = compositeDecoder.decodeStringElement(localDesc, 48)
                    }

                    49 -> {
                        seen1 = seen1 or 131072
                        element49 = compositeDecoder.decodeStringElement(localDesc, 49)
                    }

                    50 -> {
                        seen1 = seen1 or 262144
                        element50 = compositeDecoder.decodeStringElement(localDesc, 50)
                    }

                    51 -> {
                        seen1 = seen1 or 524288
                        element51 = compositeDecoder.decodeStringElement(localDesc, 51)
                    }

                    52 -> {
                        seen1 = seen1 or 1048576
                        element52 = compositeDecoder.decodeStringElement(localDesc, 52)
                    }

                    53 -> {
                        seen1 = seen1 or 2097152
                        element53 = compositeDecoder.decodeStringElement(localDesc, 53)
                    }

                    54 -> {
                        seen1 = seen1 or 4194304
                        element54 = compositeDecoder.decodeStringElement(localDesc, 54)
                    }

                    55 -> {
                        seen1 = seen1 or 8388608
                        element55 = compositeDecoder.decodeStringElement(localDesc, 55)
                    }

                    56 -> {
                        seen1 = seen1 or 16777216
                        element56 = compositeDecoder.decodeStringElement(localDesc, 56)
                    }

                    57 -> {
                        seen1 = seen1 or 33554432
                        element57 = compositeDecoder.decodeStringElement(localDesc, 57)
                    }

                    58 -> {
                        seen1 = seen1 or 67108864
                        element58 = compositeDecoder.decodeStringElement(localDesc, 58)
                    }

                    59 -> {
                        seen1 = seen1 or 134217728
                        element59 = compositeDecoder.decodeStringElement(localDesc, 59)
                    }

                    60 -> {
                        seen1 = seen1 or 268435456
                        element60 = compositeDecoder.decodeStringElement(localDesc, 60)
                    }

                    61 -> {
                        seen1 = seen1 or 536870912
                        element61 = compositeDecoder.decodeStringElement(localDesc, 61)
                    }

                    62 -> {
                        seen1 = seen1 or 1073741824
                        element62 = compositeDecoder.decodeStringElement(localDesc, 62)
                    }

                    63 -> {
                        seen1 = seen1 or Integer.MIN_VALUE
                        element63 = compositeDecoder.decodeStringElement(localDesc, 63)
                    }

                    64 -> {
                        element64 = compositeDecoder.decodeStringElement(localDesc, 64)
                        // Index 64 is bit 0 of seen2 (64 / 32 = 2, 64 mod 32 = 0). Here the bit is
                        // set after the string is read. The outcome is the same as setting it
                        // first, because a failing read throws out of the method either way.
                        seen2 = seen2 or 1
                    }

                    65 -> {
                        element65 = compositeDecoder.decodeStringElement(localDesc, 65)
                        // Index 65 is bit 1 of seen2, value 2, so after both 64 and 65 are read
                        // seen2 equals 3, matching the sequential branch.
                        seen2 = seen2 or 2
                    }

                    else -> {
                        // Any index outside 0 to 65, other than -1, stops decoding with an
                        // UnknownFieldException that carries that index. This includes other
                        // negative codes, such as CompositeDecoder.UNKNOWN_NAME.
                        throw UnknownFieldException(index)
                    }
                }
            }
        }
        // Closes the structure opened by beginStructure, in both branches. It is reached only when
        // no element failed, because any exception above leaves the method before this call.
        compositeDecoder.endStructure(localDesc)
        // The three masks come first, then the 66 values in descriptor index order, then a
        // trailing null. A string that was never seen is passed as null, so AdUnitConfig receives
        // both the values and, in the masks, a record of which indices were present.
        return AdUnitConfig(
            seen0,
            seen1,
            seen2,
            element0,
            element1,
            element2,
            element3,
            element4,
            element5,
            element6,
            element7,
            element8,
            element9,
            element10,
            element11,
            element12,
            element13,
            element14,
            element15,
            element16,
            element17,
            element18,
            element19,
            element20,
            element21,
            element22,
            element23,
            element24,
            element25,
            element26,
            element27,
            element28,
            element29,
            element30,
            element31,
            element32,
            element33,
            element34,
            element35,
            element36,
            element37,
            element38,
            element39,
            element40,
            element41,
            element42,
            element43,
            element44,
            element45,
            element46,
            element47,
            element48,
            element49,
            element50,
            element51,
            element52,
            element53,
            element54,
            element55,
            element56,
            element57,
            element58,
            element59,
            element60,
            element61,
            element62,
            element63,
            element64,
            element65,
            null
        )
    }

    /**
     * Writes an AdUnitConfig as one structure using the same descriptor, so the element indices
     * and names it writes are the ones deserialize expects.
     */
    override fun serialize(encoder: Encoder, value: AdUnitConfig) {
        val localDesc: SerialDescriptor = descriptor
        // The structure must be open before any field is written. write$Self writes each element
        // through the returned CompositeEncoder.
        val compositeEncoder: CompositeEncoder = encoder.beginStructure(localDesc)
        // Which fields are written, in what order and with which serializers is decided inside
        // AdUnitConfig's write$Self; this method only supplies the encoder and the descriptor.
        AdUnitConfig.`write$Self`(value, compositeEncoder, localDesc)
        // Closes the structure after all fields are written. Without this call the structure would
        // be left unfinished, for example a JSON object missing its closing brace.
        compositeEncoder.endStructure(localDesc)
    }

}
