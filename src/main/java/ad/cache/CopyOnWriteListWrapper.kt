/*
 * Exposes a CopyOnWriteArrayList as a MutableList by delegation, serialized through
 * CopyOnWriteListSerializer; the no-argument constructor starts empty.
 */
package ad.cache

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.Serializable

@Serializable(with = CopyOnWriteListSerializer::class)
class CopyOnWriteListWrapper<T>(
    val backing: CopyOnWriteArrayList<T>
) : MutableList<T> by backing {

    constructor(): this(CopyOnWriteArrayList())
}
