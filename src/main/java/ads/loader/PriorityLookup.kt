package ads.loader

import tech.jalvalor.cracklertbsdk.vast.AdExtension

/**
 * Returns the rank of [AdExtension.type] in the given rank map;
 * types not present in the map get [Int.MAX_VALUE].
 */
class PriorityLookup(
    rankMap: LinkedHashMap<String, Int>,
) : Function1<AdExtension, Int> {
    private val rankMap: Map<String, Int> = rankMap

    /**
     * Unlisted types rank Int.MAX_VALUE, so they sort after every listed type.
     */
    override fun invoke(ext: AdExtension): Int = rankMap[ext.type] ?: Int.MAX_VALUE
}
