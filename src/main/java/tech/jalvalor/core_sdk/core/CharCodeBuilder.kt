/*
 * Builds a fixed string by turning each int in a constant table into one character, keeping table
 * order.
 */
package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep

object CharCodeBuilder {
    @Keep
    internal fun build(): String {
        val codes = intArrayOf(
            120, 100, 104, 103, 102, 112, 115, 109, 121, 114, 97,
            106, 98, 111, 113, 108, 116, 99, 119, 122, 118, 110, 107, 97, 100, 104, 115, 118,
            102, 106, 49, 109
        )
        return codes.joinToString("") { it.toChar().toString() }
    }
}
