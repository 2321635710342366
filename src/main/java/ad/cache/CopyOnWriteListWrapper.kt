package ad.cache

import java.util.concurrent.CopyOnWriteArrayList
import tech.jalvalor.core_sdk.core.AdUnitInfo

/**
 * Every list call goes to the copy-on-write backing list, so each write copies the array.
 */
class CopyOnWriteListWrapper(
    private val backing: CopyOnWriteArrayList<AdUnitInfo>
) : MutableList<AdUnitInfo> by backing {

    constructor(): this(CopyOnWriteArrayList())
}
