/*
 * Pairs a numeric error code with the text describing that error.
 */
package tech.jalvalor.cracklertbsdk

import androidx.annotation.Keep

@Keep
data class AdError(
    val code: Int,
    val message: String,
)
