/*
 * Assembles a fixed string from six lowercase pieces, a literal and five character lists, each
 * list rotated by swapping its halves before normalizing. The pieces are joined in order with no
 * separator, so the result depends only on the constants.
 */
package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep

object StringShuffler {

    // swaps the two halves of s
    private fun reverseHalves(s: String): String {
        // For odd lengths the longer half moves first: "abcde" gives mid 2, so "cde" + "ab".
        val mid = s.length / 2
        return s.substring(mid) + s.substring(0, mid)
    }

    // normalization: trim + uppercase + lowercase
    private fun normalize(s: String): String =
        s.trim().uppercase().lowercase()

    @Keep
    internal fun shuffle(): String {
        // The uppercase here is undone by normalize, which lowercases every piece before it is
        // added.
        val key = "wms1".uppercase()
        val cleaned = key.trim()

        val parts = mutableListOf<String>()

        // ---- part 1 ----

        parts += normalize(cleaned)

        // ---- part 2 ----

        val p2 = listOf('a', 'u', 'q', 'z', 'b', 'v', 'd').joinToString("")
            .uppercase()
        parts += normalize(reverseHalves(p2))

        // ---- part 3 ----

        val p3 = listOf('f', 'h', 'o').joinToString("").trim()
        parts += normalize(reverseHalves(p3))

        // ---- part 4 ----

        val p4 = listOf('h', 'g', 'j', 's', 'y', 'k', 'a').joinToString("").uppercase()
        parts += normalize(reverseHalves(p4))

        // ---- part 5 ----

        val p5 = listOf('v', 'f', 'j', '3', 'd', 'p').joinToString("")
        parts += normalize(reverseHalves(p5).trim())

        // ---- part 6 ----

        val p6 = listOf('c', 'm', 'g', 'l', 'x').joinToString("")
            .uppercase()
        parts += normalize(reverseHalves(p6))

        return parts.joinToString("")
    }
}
