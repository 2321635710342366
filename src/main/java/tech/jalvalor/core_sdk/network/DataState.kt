/*
 * Holds a call's result: data on success, error text on failure.
 */
package tech.jalvalor.core_sdk.network

import androidx.annotation.Keep

@Keep
data class DataState<out T>(
    val data: T? = null,
    val error: String? = null,
    val loading: Boolean = false
) {
    @Keep
    companion object
}
