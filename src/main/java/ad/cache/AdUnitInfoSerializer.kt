/*
 * Converts AdUnitInfo to and from any kotlinx.serialization format as one structure of 76 optional
 * elements, indexed 0 to 75. The descriptor fixes each element's name and position.
 * childSerializers supplies a serializer for each position in that same order. deserialize reads
 * the elements by index into locals and then builds one AdUnitInfo from them, recording which
 * indices arrived in three Int bit masks that go to the constructor with the values; serialize
 * hands the writing to AdUnitInfo's own write function. The file-level suppressions and opt-in let
 * the code reach internal kotlinx.serialization classes and members that would otherwise be
 * hidden.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.DoubleSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.AdUnitInfo

/**
 * Holds no mutable state beyond the descriptor, which is built once when the object is first used.
 * Every call works on its own locals, so one instance serves every read and write. A change to any
 * element has to be made at the same index in the descriptor, in childSerializers, in both decode
 * paths and in the constructor call.
 */
object AdUnitInfoSerializer : GeneratedSerializer<AdUnitInfo> {
    /**
     * The last argument, 76, is the element count and must equal the number of addElement calls
     * below. Passing this lets the descriptor get element serializers from childSerializers when a
     * format asks for them, rather than holding its own copies.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.g2", this, 76)
        .apply {
            // Elements are numbered in the order they are added, so "a" is index 0 and each later
            // line is one higher. The true flag marks each element optional, so input may leave
            // any of them out and decoding still succeeds with the defaults set in deserialize.
            // Inserting, removing or reordering a line shifts every later index.
            addElement("a", true)
            addElement("b", true)
            addElement("c", true)
            addElement("d", true)
            addElement("e", true)
            addElement("f", true)
            addElement("g", true)
            addElement("h", true)
            addElement("i", true)
            addElement("j", true)
            addElement("k", true)
            addElement("l", true)
            addElement("m", true)
            addElement("n", true)
            addElement("o", true)
            addElement("p", true)
            addElement("q", true)
            addElement("r", true)
            addElement("s", true)
            addElement("t", true)
            addElement("u", true)
            addElement("v", true)
            addElement("w", true)
            addElement("x", true)
            // z comes straight after x, so it takes index 24, which deserialize maps to bit 24 of
            // seen1.
            addElement("z", true)
            addElement("aa", true)
            addElement("ab", true)
            addElement("ac", true)
            addElement("ad", true)
            addElement("ae", true)
            addElement("af", true)
            addElement("ag", true)
            addElement("ah", true)
            addElement("ai", true)
            addElement("aj", true)
            addElement("ak", true)
            addElement("al", true)
            addElement("am", true)
            addElement("an", true)
            addElement("ao", true)
            // aq comes straight after ao, making it index 40 and bit 8 of seen2.
            addElement("aq", true)
            addElement("at", true)
            addElement("au", true)
            addElement("av", true)
            addElement("aw", true)
            addElement("ax", true)
            addElement("ay", true)
            addElement("az", true)
            addElement("ba", true)
            addElement("bb", true)
            addElement("bc", true)
            addElement("bd", true)
            addElement("be", true)
            addElement("bf", true)
            addElement("bg", true)
            addElement("bh", true)
            addElement("bi", true)
            addElement("bj", true)
            addElement("bk", true)
            addElement("bl", true)
            addElement("bm", true)
            addElement("bn", true)
            addElement("bo", true)
            addElement("bp", true)
            addElement("bq", true)
            addElement("br", true)
            addElement("bs", true)
            addElement("bt", true)
            addElement("bu", true)
            addElement("bv", true)
            addElement("bw", true)
            addElement("bx", true)
            // cc comes straight after bx, so it is index 72 and bit 8 of seen3.
            addElement("cc", true)
            addElement("cd", true)
            addElement("ce", true)
            // cf is the 76th element added, index 75, the highest index deserialize accepts.
            addElement("cf", true)
        }

    /**
     * Returns one serializer per element index, in descriptor order: entry 0 serves "a" and entry
     * 75 serves "cf". Entry 7 has to be built with the same createChecked arguments as the two
     * calls in deserialize. The list entries at 8, 16, 36 and 37 have to wrap the same element
     * serializers that deserialize passes for those indices.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        // The plain entries (String, Double, Int, Long, Boolean) pair with the typed
        // decodeXxxElement calls in deserialize, which read those elements without a serializer
        // object. A new array is built on each call.
        return arrayOf<KSerializer<*>>(
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            DoubleSerializer,
            DoubleSerializer,
            CheckedWrapperFactory.createChecked(StringSerializer, "typeSerial0", StringSerializer),
            CopyOnWriteListSerializer(IntSerializer),
            IntSerializer,
            IntSerializer,
            IntSerializer,
            IntSerializer,
            StringSerializer,
            IntSerializer,
            IntSerializer,
            CopyOnWriteListSerializer(BidInfoSerializer),
            IntSerializer,
            IntSerializer,
            IntSerializer,
            BooleanSerializer,
            IntSerializer,
            BooleanSerializer,
            StringSerializer,
            IntSerializer,
            IntSerializer,
            IntSerializer,
            IntSerializer,
            IntSerializer,
            IntSerializer,
            StringSerializer,
            IntSerializer,
            StringSerializer,
            IntSerializer,
            StringSerializer,
            IntSerializer,
            CopyOnWriteListSerializer(IntSerializer),
            CopyOnWriteListSerializer(DoubleSerializer),
            StringSerializer,
            IntSerializer,
            LongSerializer,
            IntSerializer,
            IntSerializer,
            StringSerializer,
            IntSerializer,
            IntSerializer,
            IntSerializer,
            IntSerializer,
            DoubleSerializer,
            DoubleSerializer,
            DoubleSerializer,
            DoubleSerializer,
            DoubleSerializer,
            DoubleSerializer,
            BooleanSerializer,
            DoubleSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            BooleanSerializer,
            BooleanSerializer,
            BooleanSerializer
        )
    }

    /**
     * Every local starts at a default: null for strings and lists, 0, 0.0 or 0L for numbers, and
     * false for booleans. One of two paths then fills the locals, and the constructor receives all
     * values plus the masks. An element that never arrives keeps its default and its bit stays
     * clear, so the masks alone show which values came from input.
     */
    override fun deserialize(decoder: Decoder): AdUnitInfo {
        // Opens the structure described by descriptor. Both paths below end at endStructure on
        // this same composite decoder.
        val composite = decoder.beginStructure(descriptor)
        // Bit masks of the elements read: elements 0-31, 32-63 and 64-75
        var seen1 = 0
        var seen2 = 0
        var seen3 = 0
        // Strings are nullable only so they can start as null. Once read, each holds the non-null
        // String from decodeStringElement, and an absent string element reaches the constructor as
        // null.
        var a: String? = null
        var b: String? = null
        var c: String? = null
        var d: String? = null
        var e: String? = null
        // Numeric and boolean locals start at zero or false, so an absent Double and one read as
        // 0.0 hold the same value here; only the mask bit tells them apart.
        var f = 0.0
        var g = 0.0
        // List locals start null. In the indexed path the current value is passed back as the
        // previous value whenever the element is read.
        var h: CopyOnWriteListWrapper<String>? = null
        var i: CopyOnWriteListWrapper<Int>? = null
        var j = 0
        var k = 0
        var l = 0
        var m = 0
        var n: String? = null
        var o = 0
        var p = 0
        // q holds the BidInfo list at index 16, read through
        // CopyOnWriteListSerializer(BidInfoSerializer).
        var q: CopyOnWriteListWrapper<BidInfo>? = null
        var r = 0
        var s = 0
        var t = 0
        var u = false
        var v = 0
        var w = false
        var x: String? = null
        var z = 0
        var aa = 0
        var ab = 0
        var ac = 0
        var ad = 0
        var ae = 0
        var af: String? = null
        var ag = 0
        var ah: String? = null
        var ai = 0
        var aj: String? = null
        var ak = 0
        var al: CopyOnWriteListWrapper<Int>? = null
        var am: CopyOnWriteListWrapper<Double>? = null
        var an: String? = null
        var ao = 0
        // aq is the only Long element (index 40), so it starts at 0L and is read with
        // decodeLongElement.
        var aq = 0L
        var at = 0
        var au = 0
        var av: String? = null
        var aw = 0
        var ax = 0
        var ay = 0
        var az = 0
        var ba = 0.0
        var bb = 0.0
        var bc = 0.0
        var bd = 0.0
        var be = 0.0
        var bf = 0.0
        // bg is the one Boolean (index 54) among the Double elements 48 to 55.
        var bg = false
        var bh = 0.0
        var bi: String? = null
        var bj: String? = null
        var bk: String? = null
        var bl: String? = null
        var bm: String? = null
        var bn: String? = null
        var bo: String? = null
        var bp: String? = null
        var bq: String? = null
        var br: String? = null
        var bs: String? = null
        var bt: String? = null
        var bu: String? = null
        var bv: String? = null
        var bw: String? = null
        var bx: String? = null
        var cc: String? = null
        // cd, ce and cf are the last three elements (73 to 75), all Booleans.
        var cd = false
        var ce = false
        var cf = false
        // A decoder returns true here only when it will supply every element in index order
        // without being asked for indices. The reads below therefore have to follow descriptor
        // order exactly, from 0 through 75, with none skipped.
        if (composite.decodeSequentially()) {
            // Each call names its index, and its read type must match the descriptor entry. For
            // example, indices 0 to 4 are strings and 5 and 6 are doubles, as in childSerializers.
            a = composite.decodeStringElement(descriptor, 0)
            b = composite.decodeStringElement(descriptor, 1)
            c = composite.decodeStringElement(descriptor, 2)
            d = composite.decodeStringElement(descriptor, 3)
            e = composite.decodeStringElement(descriptor, 4)
            f = composite.decodeDoubleElement(descriptor, 5)
            g = composite.decodeDoubleElement(descriptor, 6)
            // Element 7 uses the serializer built by CheckedWrapperFactory.createChecked. Passing
            // null as the previous value means no earlier list is handed in.
            h = composite.decodeSerializableElement(
                descriptor, 7,
                CheckedWrapperFactory.createChecked(StringSerializer, "typeSerial0", StringSerializer), null
            )
            i = composite.decodeSerializableElement(descriptor, 8, CopyOnWriteListSerializer(IntSerializer), null)
            j = composite.decodeIntElement(descriptor, 9)
            k = composite.decodeIntElement(descriptor, 10)
            l = composite.decodeIntElement(descriptor, 11)
            m = composite.decodeIntElement(descriptor, 12)
            n = composite.decodeStringElement(descriptor, 13)
            o = composite.decodeIntElement(descriptor, 14)
            p = composite.decodeIntElement(descriptor, 15)
            q = composite.decodeSerializableElement(descriptor, 16, CopyOnWriteListSerializer(BidInfoSerializer), null)
            r = composite.decodeIntElement(descriptor, 17)
            s = composite.decodeIntElement(descriptor, 18)
            t = composite.decodeIntElement(descriptor, 19)
            u = composite.decodeBooleanElement(descriptor, 20)
            v = composite.decodeIntElement(descriptor, 21)
            w = composite.decodeBooleanElement(descriptor, 22)
            x = composite.decodeStringElement(descriptor, 23)
            z = composite.decodeIntElement(descriptor, 24)
            aa = composite.decodeIntElement(descriptor, 25)
            ab = composite.decodeIntElement(descriptor, 26)
            ac = composite.decodeIntElement(descriptor, 27)
            ad = composite.decodeIntElement(descriptor, 28)
            ae = composite.decodeIntElement(descriptor, 29)
            af = composite.decodeStringElement(descriptor, 30)
            ag = composite.decodeIntElement(descriptor, 31)
            ah = composite.decodeStringElement(descriptor, 32)
            ai = composite.decodeIntElement(descriptor, 33)
            aj = composite.decodeStringElement(descriptor, 34)
            ak = composite.decodeIntElement(descriptor, 35)
            al = composite.decodeSerializableElement(descriptor, 36, CopyOnWriteListSerializer(IntSerializer), null)
            am = composite.decodeSerializableElement(descriptor, 37, CopyOnWriteListSerializer(DoubleSerializer), null)
            an = composite.decodeStringElement(descriptor, 38)
            ao = composite.decodeIntElement(descriptor, 39)
            aq = composite.decodeLongElement(descriptor, 40)
            at = composite.decodeIntElement(descriptor, 41)
            au = composite.decodeIntElement(descriptor, 42)
            av = composite.decodeStringElement(descriptor, 43)
            aw = composite.decodeIntElement(descriptor, 44)
            ax = composite.decodeIntElement(descriptor, 45)
            ay = composite.decodeIntElement(descriptor, 46)
            az = composite.decodeIntElement(descriptor, 47)
            ba = composite.decodeDoubleElement(descriptor, 48)
            bb = composite.decodeDoubleElement(descriptor, 49)
            bc = composite.decodeDoubleElement(descriptor, 50)
            bd = composite.decodeDoubleElement(descriptor, 51)
            be = composite.decodeDoubleElement(descriptor, 52)
            bf = composite.decodeDoubleElement(descriptor, 53)
            bg = composite.decodeBooleanElement(descriptor, 54)
            bh = composite.decodeDoubleElement(descriptor, 55)
            bi = composite.decodeStringElement(descriptor, 56)
            bj = composite.decodeStringElement(descriptor, 57)
            bk = composite.decodeStringElement(descriptor, 58)
            bl = composite.decodeStringElement(descriptor, 59)
            bm = composite.decodeStringElement(descriptor, 60)
            bn = composite.decodeStringElement(descriptor, 61)
            bo = composite.decodeStringElement(descriptor, 62)
            bp = composite.decodeStringElement(descriptor, 63)
            bq = composite.decodeStringElement(descriptor, 64)
            br = composite.decodeStringElement(descriptor, 65)
            bs = composite.decodeStringElement(descriptor, 66)
            bt = composite.decodeStringElement(descriptor, 67)
            bu = composite.decodeStringElement(descriptor, 68)
            bv = composite.decodeStringElement(descriptor, 69)
            bw = composite.decodeStringElement(descriptor, 70)
            bx = composite.decodeStringElement(descriptor, 71)
            cc = composite.decodeStringElement(descriptor, 72)
            cd = composite.decodeBooleanElement(descriptor, 73)
            ce = composite.decodeBooleanElement(descriptor, 74)
            cf = composite.decodeBooleanElement(descriptor, 75)
            // Every element was read, so all 32 bits of seen1 are set; -1 is that bit pattern in
            // two's complement.
            seen1 = -1
            // Same reasoning for seen2: elements 32 to 63 all arrived, so all 32 bits are set.
            seen2 = -1
            // 4095 is 0b1111_1111_1111, which sets exactly bits 0 to 11 for the twelve elements 64
            // to 75. Higher bits stay clear because no element maps to them.
            seen3 = 4095
        } else {
            // Indexed path: the decoder names the next element present in the input, in whatever
            // order the input holds, until it reports that the structure is finished.
            while (true) {
                // Each branch reads the value for its index and sets that index's bit. Index n
                // below 32 uses bit n of seen1, 32 to 63 use bit n-32 of seen2, and 64 to 75 use
                // bit n-64 of seen3. For example, index 40 (aq) ORs 1 shl 8, which is 256, into
                // seen2.
                when (val index = composite.decodeElementIndex(descriptor)) {
                    // DECODE_DONE ends the loop. If the input omits an element, its branch never
                    // runs and both its local and its bit stay as initialized.
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        a = composite.decodeStringElement(descriptor, 0)
                        // OR leaves earlier bits untouched. If an index repeats, its bit stays set
                        // and the later value replaces the earlier one.
                        seen1 = seen1 or (1 shl 0)
                    }
                    1 -> {
                        b = composite.decodeStringElement(descriptor, 1)
                        seen1 = seen1 or (1 shl 1)
                    }
                    2 -> {
                        c = composite.decodeStringElement(descriptor, 2)
                        seen1 = seen1 or (1 shl 2)
                    }
                    3 -> {
                        d = composite.decodeStringElement(descriptor, 3)
                        seen1 = seen1 or (1 shl 3)
                    }
                    4 -> {
                        e = composite.decodeStringElement(descriptor, 4)
                        seen1 = seen1 or (1 shl 4)
                    }
                    5 -> {
                        f = composite.decodeDoubleElement(descriptor, 5)
                        seen1 = seen1 or (1 shl 5)
                    }
                    6 -> {
                        g = composite.decodeDoubleElement(descriptor, 6)
                        seen1 = seen1 or (1 shl 6)
                    }
                    7 -> {
                        // The current h is handed to the element serializer as the previous value,
                        // which it may use when element 7 appears again. On the first occurrence h
                        // is still null.
                        h = composite.decodeSerializableElement(
                            descriptor, 7,
                            CheckedWrapperFactory.createChecked(StringSerializer, "typeSerial0", StringSerializer), h
                        )
                        seen1 = seen1 or (1 shl 7)
                    }
                    8 -> {
                        i = composite.decodeSerializableElement(descriptor, 8, CopyOnWriteListSerializer(IntSerializer), i)
                        seen1 = seen1 or (1 shl 8)
                    }
                    9 -> {
                        j = composite.decodeIntElement(descriptor, 9)
                        seen1 = seen1 or (1 shl 9)
                    }
                    10 -> {
                        k = composite.decodeIntElement(descriptor, 10)
                        seen1 = seen1 or (1 shl 10)
                    }
                    11 -> {
                        l = composite.decodeIntElement(descriptor, 11)
                        seen1 = seen1 or (1 shl 11)
                    }
                    12 -> {
                        m = composite.decodeIntElement(descriptor, 12)
                        seen1 = seen1 or (1 shl 12)
                    }
                    13 -> {
                        n = composite.decodeStringElement(descriptor, 13)
                        seen1 = seen1 or (1 shl 13)
                    }
                    14 -> {
                        o = composite.decodeIntElement(descriptor, 14)
                        seen1 = seen1 or (1 shl 14)
                    }
                    15 -> {
                        p = composite.decodeIntElement(descriptor, 15)
                        seen1 = seen1 or (1 shl 15)
                    }
                    16 -> {
                        // Same previous-value handoff for the BidInfo list at index 16.
                        q = composite.decodeSerializableElement(descriptor, 16, CopyOnWriteListSerializer(BidInfoSerializer), q)
                        seen1 = seen1 or (1 shl 16)
                    }
                    17 -> {
                        r = composite.decodeIntElement(descriptor, 17)
                        seen1 = seen1 or (1 shl 17)
                    }
                    18 -> {
                        s = composite.decodeIntElement(descriptor, 18)
                        seen1 = seen1 or (1 shl 18)
                    }
                    19 -> {
                        t = composite.decodeIntElement(descriptor, 19)
                        seen1 = seen1 or (1 shl 19)
                    }
                    20 -> {
                        u = composite.decodeBooleanElement(descriptor, 20)
                        seen1 = seen1 or (1 shl 20)
                    }
                    21 -> {
                        v = composite.decodeIntElement(descriptor, 21)
                        seen1 = seen1 or (1 shl 21)
                    }
                    22 -> {
                        w = composite.decodeBooleanElement(descriptor, 22)
                        seen1 = seen1 or (1 shl 22)
                    }
                    23 -> {
                        x = composite.decodeStringElement(descriptor, 23)
                        seen1 = seen1 or (1 shl 23)
                    }
                    24 -> {
                        z = composite.decodeIntElement(descriptor, 24)
                        seen1 = seen1 or (1 shl 24)
                    }
                    25 -> {
                        aa = composite.decodeIntElement(descriptor, 25)
                        seen1 = seen1 or (1 shl 25)
                    }
                    26 -> {
                        ab = composite.decodeIntElement(descriptor, 26)
                        seen1 = seen1 or (1 shl 26)
                    }
                    27 -> {
                        ac = composite.decodeIntElement(descriptor, 27)
                        seen1 = seen1 or (1 shl 27)
                    }
                    28 -> {
                        ad = composite.decodeIntElement(descriptor, 28)
                        seen1 = seen1 or (1 shl 28)
                    }
                    29 -> {
                        ae = composite.decodeIntElement(descriptor, 29)
                        seen1 = seen1 or (1 shl 29)
                    }
                    30 -> {
                        af = composite.decodeStringElement(descriptor, 30)
                        seen1 = seen1 or (1 shl 30)
                    }
                    31 -> {
                        ag = composite.decodeIntElement(descriptor, 31)
                        // 1 shl 31 is Int.MIN_VALUE, the sign bit, so seen1 turns negative once
                        // index 31 is read. Only bitwise tests give the mask its meaning.
                        seen1 = seen1 or (1 shl 31)
                    }
                    32 -> {
                        ah = composite.decodeStringElement(descriptor, 32)
                        // Index 32 starts again at bit 0 of the second mask, because one Int holds
                        // only 32 flags.
                        seen2 = seen2 or (1 shl 0)
                    }
                    33 -> {
                        ai = composite.decodeIntElement(descriptor, 33)
                        seen2 = seen2 or (1 shl 1)
                    }
                    34 -> {
                        aj = composite.decodeStringElement(descriptor, 34)
                        seen2 = seen2 or (1 shl 2)
                    }
                    35 -> {
                        ak = composite.decodeIntElement(descriptor, 35)
                        seen2 = seen2 or (1 shl 3)
                    }
                    36 -> {
                        al = composite.decodeSerializableElement(descriptor, 36, CopyOnWriteListSerializer(IntSerializer), al)
                        seen2 = seen2 or (1 shl 4)
                    }
                    37 -> {
                        am = composite.decodeSerializableElement(descriptor, 37, CopyOnWriteListSerializer(DoubleSerializer), am)
                        seen2 = seen2 or (1 shl 5)
                    }
                    38 -> {
                        an = composite.decodeStringElement(descriptor, 38)
                        seen2 = seen2 or (1 shl 6)
                    }
                    39 -> {
                        ao = composite.decodeIntElement(descriptor, 39)
                        seen2 = seen2 or (1 shl 7)
                    }
                    40 -> {
                        aq = composite.decodeLongElement(descriptor, 40)
                        seen2 = seen2 or (1 shl 8)
                    }
                    41 -> {
                        at = composite.decodeIntElement(descriptor, 41)
                        seen2 = seen2 or (1 shl 9)
                    }
                    42 -> {
                        au = composite.decodeIntElement(descriptor, 42)
                        seen2 = seen2 or (1 shl 10)
                    }
                    43 -> {
                        av = composite.decodeStringElement(descriptor, 43)
                        seen2 = seen2 or (1 shl 11)
                    }
                    44 -> {
                        aw = composite.decodeIntElement(descriptor, 44)
                        seen2 = seen2 or (1 shl 12)
                    }
                    45 -> {
                        ax = composite.decodeIntElement(descriptor, 45)
                        seen2 = seen2 or (1 shl 13)
                    }
                    46 -> {
                        ay = composite.decodeIntElement(descriptor, 46)
                        seen2 = seen2 or (1 shl 14)
                    }
                    47 -> {
                        az = composite.decodeIntElement(descriptor, 47)
                        seen2 = seen2 or (1 shl 15)
                    }
                    48 -> {
                        ba = composite.decodeDoubleElement(descriptor, 48)
                        seen2 = seen2 or (1 shl 16)
                    }
                    49 -> {
                        bb = composite.decodeDoubleElement(descriptor, 49)
                        seen2 = seen2 or (1 shl 17)
                    }
                    50 -> {
                        bc = composite.decodeDoubleElement(descriptor, 50)
                        seen2 = seen2 or (1 shl 18)
                    }
                    51 -> {
                        bd = composite.decodeDoubleElement(descriptor, 51)
                        seen2 = seen2 or (1 shl 19)
                    }
                    52 -> {
                        be = composite.decodeDoubleElement(descriptor, 52)
                        seen2 = seen2 or (1 shl 20)
                    }
                    53 -> {
                        bf = composite.decodeDoubleElement(descriptor, 53)
                        seen2 = seen2 or (1 shl 21)
                    }
                    54 -> {
                        bg = composite.decodeBooleanElement(descriptor, 54)
                        seen2 = seen2 or (1 shl 22)
                    }
                    55 -> {
                        bh = composite.decodeDoubleElement(descriptor, 55)
                        seen2 = seen2 or (1 shl 23)
                    }
                    56 -> {
                        bi = composite.decodeStringElement(descriptor, 56)
                        seen2 = seen2 or (1 shl 24)
                    }
                    57 -> {
                        bj = composite.decodeStringElement(descriptor, 57)
                        seen2 = seen2 or (1 shl 25)
                    }
                    58 -> {
                        bk = composite.decodeStringElement(descriptor, 58)
                        seen2 = seen2 or (1 shl 26)
                    }
                    59 -> {
                        bl = composite.decodeStringElement(descriptor, 59)
                        seen2 = seen2 or (1 shl 27)
                    }
                    60 -> {
                        bm = composite.decodeStringElement(descriptor, 60)
                        seen2 = seen2 or (1 shl 28)
                    }
                    61 -> {
                        bn = composite.decodeStringElement(descriptor, 61)
                        seen2 = seen2 or (1 shl 29)
                    }
                    62 -> {
                        bo = composite.decodeStringElement(descriptor, 62)
                        seen2 = seen2 or (1 shl 30)
                    }
                    63 -> {
                        bp = composite.decodeStringElement(descriptor, 63)
                        seen2 = seen2 or (1 shl 31)
                    }
                    64 -> {
                        bq = composite.decodeStringElement(descriptor, 64)
                        // Index 64 starts the third mask at bit 0.
                        seen3 = seen3 or (1 shl 0)
                    }
                    65 -> {
                        br = composite.decodeStringElement(descriptor, 65)
                        seen3 = seen3 or (1 shl 1)
                    }
                    66 -> {
                        bs = composite.decodeStringElement(descriptor, 66)
                        seen3 = seen3 or (1 shl 2)
                    }
                    67 -> {
                        bt = composite.decodeStringElement(descriptor, 67)
                        seen3 = seen3 or (1 shl 3)
                    }
                    68 -> {
                        bu = composite.decodeStringElement(descriptor, 68)
                        seen3 = seen3 or (1 shl 4)
                    }
                    69 -> {
                        bv = composite.decodeStringElement(descriptor, 69)
                        seen3 = seen3 or (1 shl 5)
                    }
                    70 -> {
                        bw = composite.decodeStringElement(descriptor, 70)
                        seen3 = seen3 or (1 shl 6)
                    }
                    71 -> {
                        bx = composite.decodeStringElement(descriptor, 71)
                        seen3 = seen3 or (1 shl 7)
                    }
                    72 -> {
                        cc = composite.decodeStringElement(descriptor, 72)
                        seen3 = seen3 or (1 shl 8)
                    }
                    73 -> {
                        cd = composite.decodeBooleanElement(descriptor, 73)
                        seen3 = seen3 or (1 shl 9)
                    }
                    74 -> {
                        ce = composite.decodeBooleanElement(descriptor, 74)
                        seen3 = seen3 or (1 shl 10)
                    }
                    // 75 is the highest valid index and lands on bit 11 of seen3. Any other value
                    // the decoder returns, apart from DECODE_DONE, falls to the else branch. That
                    // branch throws UnknownFieldException carrying the index and leaves
                    // deserialize before endStructure is reached.
                    75 -> {
                        cf = composite.decodeBooleanElement(descriptor, 75)
                        seen3 = seen3 or (1 shl 11)
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Runs after both paths so the decoder can close the structure in the input before its
        // caller reads on.
        composite.endStructure(descriptor)
        // Hands every value plus the three masks to the AdUnitInfo constructor that takes seen1,
        // seen2, seen3 and serializationConstructorMarker, with the marker passed as null.
        // Argument names follow the element names, so each local goes to the property at the same
        // descriptor index.
        return AdUnitInfo(
            seen1 = seen1,
            seen2 = seen2,
            seen3 = seen3,
            a = a,
            b = b,
            c = c,
            d = d,
            e = e,
            f = f,
            g = g,
            h = h,
            i = i,
            j = j,
            k = k,
            l = l,
            m = m,
            n = n,
            o = o,
            p = p,
            q = q,
            r = r,
            s = s,
            t = t,
            u = u,
            v = v,
            w = w,
            x = x,
            z = z,
            aa = aa,
            ab = ab,
            ac = ac,
            ad = ad,
            ae = ae,
            af = af,
            ag = ag,
            ah = ah,
            ai = ai,
            aj = aj,
            ak = ak,
            al = al,
            am = am,
            an = an,
            ao = ao,
            aq = aq,
            at = at,
            au = au,
            av = av,
            aw = aw,
            ax = ax,
            ay = ay,
            az = az,
            ba = ba,
            bb = bb,
            bc = bc,
            bd = bd,
            be = be,
            bf = bf,
            bg = bg,
            bh = bh,
            bi = bi,
            bj = bj,
            bk = bk,
            bl = bl,
            bm = bm,
            bn = bn,
            bo = bo,
            bp = bp,
            bq = bq,
            br = br,
            bs = bs,
            bt = bt,
            bu = bu,
            bv = bv,
            bw = bw,
            bx = bx,
            cc = cc,
            cd = cd,
            ce = ce,
            cf = cf,
            serializationConstructorMarker = null,
        )
    }

    /**
     * Writes value as the same 76-element structure. beginStructure and endStructure frame the
     * output, and the element writes come from AdUnitInfo's own write function.
     */
    override fun serialize(encoder: Encoder, value: AdUnitInfo) {
        val composite = encoder.beginStructure(descriptor)
        // write$Self receives this serializer's descriptor, so it writes against the element
        // indices defined above. The backticks are needed because the name holds a dollar sign,
        // and the file-level suppression lets this call reach it.
        AdUnitInfo.`write$Self`(value, composite, descriptor)
        // Closes the structure opened above, so the encoder can finish its output before the
        // caller writes anything further.
        composite.endStructure(descriptor)
    }

    /**
     * Keeps the inherited result, which for GeneratedSerializer is an empty array; this serializer
     * handles AdUnitInfo with no type-parameter serializers.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }
}
