/*
 * Converts ConfigSettings to and from kotlinx.serialization formats as a structure of twenty
 * required string elements named a through t. serialize writes each property at its matching
 * index. deserialize reads the elements either sequentially or by index into a 20-slot array and
 * records which indices arrived in a bitmask. It builds ConfigSettings only once every bit is set.
 * The descriptor, childSerializers, serialize and the constructor call must all agree on the count
 * and order of the elements.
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
import kotlinx.serialization.internal.throwMissingFieldException
import tech.jalvalor.core_sdk.core.ConfigSettings

@OptIn(InternalSerializationApi::class)
object ConfigSettingsSerializer : GeneratedSerializer<ConfigSettings> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.i2", this, 20).apply {
            addElement("a", false)
            addElement("b", false)
            addElement("c", false)
            addElement("d", false)
            addElement("e", false)
            addElement("f", false)
            addElement("g", false)
            addElement("h", false)
            addElement("i", false)
            addElement("j", false)
            addElement("k", false)
            addElement("l", false)
            addElement("m", false)
            addElement("n", false)
            addElement("o", false)
            addElement("p", false)
            addElement("q", false)
            addElement("r", false)
            addElement("s", false)
            addElement("t", false)
        }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Each of the twenty elements is a plain String, so every index gets the String
        // serializer.
        return Array(20) { String.serializer() }
    }

    override fun deserialize(decoder: Decoder): ConfigSettings {
        val descriptor2 = descriptor
        val beginStructure = decoder.beginStructure(descriptor2)
        val strArr = arrayOfNulls<String>(20)
        var seen: Int
        // In sequential mode the format gives no indices, so all twenty elements are read in order
        // and the mask is set in one step.
        if (beginStructure.decodeSequentially()) {

            repeat(20) {
                strArr[it] = beginStructure.decodeStringElement(descriptor2, it)
            }
            // 1048575 is 2^20 − 1, the low twenty bits set, one bit per element.
            seen = 1048575
        } else {
            seen = 0
            while (true) {
                val decodeElementIndex = beginStructure.decodeElementIndex(descriptor2)
                // -1 is the decoder's signal that the structure has no more elements.
                if (decodeElementIndex == -1) {
                    break
                } else if (decodeElementIndex in 0..19) {
                    strArr[decodeElementIndex] =
                        beginStructure.decodeStringElement(descriptor2, decodeElementIndex)
                    // Each decoded index sets its own bit; for example, index 3 ORs in 8. A
                    // repeated index overwrites the stored string but leaves the mask unchanged.
                    seen = seen or (1 shl decodeElementIndex)
                } else {
                    // Any index outside 0..19 is rejected instead of being skipped.
                    throw UnknownFieldException(decodeElementIndex)
                }
            }
        }
        beginStructure.endStructure(descriptor2)
        // every one of the 20 elements is required
        if (seen != 1048575) {
            // Reports which elements are missing by comparing seen with the full mask; for
            // example, if only "t" is absent, seen is 524287.
            throwMissingFieldException(seen, 1048575, descriptor2)
        }
        // Reached only when all twenty bits are set, so every slot has been assigned and each !!
        // assertion holds.
        return ConfigSettings(
            strArr[0]!!,
            strArr[1]!!,
            strArr[2]!!,
            strArr[3]!!,
            strArr[4]!!,
            strArr[5]!!,
            strArr[6]!!,
            strArr[7]!!,
            strArr[8]!!,
            strArr[9]!!,
            strArr[10]!!,
            strArr[11]!!,
            strArr[12]!!,
            strArr[13]!!,
            strArr[14]!!,
            strArr[15]!!,
            strArr[16]!!,
            strArr[17]!!,
            strArr[18]!!,
            strArr[19]!!
        )
    }

    override fun serialize(encoder: Encoder, value: ConfigSettings) {
        val descriptor2 = descriptor
        val beginStructure = encoder.beginStructure(descriptor2)
        // The indices 0..19 must follow the descriptor order; writing a property at the wrong
        // index would decode it into a different property.
        beginStructure.encodeStringElement(descriptor2, 0, value.a)
        beginStructure.encodeStringElement(descriptor2, 1, value.b)
        beginStructure.encodeStringElement(descriptor2, 2, value.c)
        beginStructure.encodeStringElement(descriptor2, 3, value.d)
        beginStructure.encodeStringElement(descriptor2, 4, value.e)
        beginStructure.encodeStringElement(descriptor2, 5, value.f)
        beginStructure.encodeStringElement(descriptor2, 6, value.g)
        beginStructure.encodeStringElement(descriptor2, 7, value.h)
        beginStructure.encodeStringElement(descriptor2, 8, value.i)
        beginStructure.encodeStringElement(descriptor2, 9, value.j)
        beginStructure.encodeStringElement(descriptor2, 10, value.k)
        beginStructure.encodeStringElement(descriptor2, 11, value.l)
        beginStructure.encodeStringElement(descriptor2, 12, value.m)
        beginStructure.encodeStringElement(descriptor2, 13, value.n)
        beginStructure.encodeStringElement(descriptor2, 14, value.o)
        beginStructure.encodeStringElement(descriptor2, 15, value.p)
        beginStructure.encodeStringElement(descriptor2, 16, value.q)
        beginStructure.encodeStringElement(descriptor2, 17, value.r)
        beginStructure.encodeStringElement(descriptor2, 18, value.s)
        beginStructure.encodeStringElement(descriptor2, 19, value.t)

        beginStructure.endStructure(descriptor2)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }
}
