/*
 * Sets lenient parsing and ignoring of unknown keys on a JsonBuilder, such as a Json configuration
 * block.
 */
package ad.cache

import kotlinx.serialization.json.JsonBuilder

object JsonConfigBlock : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.isLenient = true
        builder.ignoreUnknownKeys = true
    }
}
