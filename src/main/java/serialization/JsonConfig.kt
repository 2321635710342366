/*
 * Shared Json: skips unknown keys, omits nulls, writes default values.
 */
package serialization

import kotlinx.serialization.json.Json

object JsonConfig {
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
}
