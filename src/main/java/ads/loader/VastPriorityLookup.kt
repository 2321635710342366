/*
 * Maps an extension's type to its priority. Unlisted types get Int.MAX_VALUE, so they rank after
 * every listed type.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.vast.AdExtension

class VastPriorityLookup(
    private val priorities: Map<String, Int>,
) : (AdExtension) -> Int {
    override fun invoke(p1: AdExtension) =
        priorities[p1.type] ?: Int.MAX_VALUE
}
