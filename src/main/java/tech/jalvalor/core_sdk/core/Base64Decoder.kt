/*
 * Decodes one fixed Base64 literal and returns the decoded bytes read as UTF-8 text.
 */
package tech.jalvalor.core_sdk.core

import android.util.Base64
import androidx.annotation.Keep

object Base64Decoder {
    @Keep
    internal fun decode(): String {
        val decodedBytes: ByteArray = Base64.decode("eWh6eG1jd2pmdm9icXNkYW1samthZGdoZnZzZHBnaGs=", Base64.DEFAULT)
        return String(decodedBytes, Charsets.UTF_8)
    }
}
