package ad.cache

import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.core.AdUnitInfo

class FlagSetter(val config: AdUnitInfo, val flagRef: Ref.BooleanRef) : (Int, List<CacheAd>?) -> Unit {
    override fun invoke(`p1`: Int, `p2`: List<CacheAd>?) {
        val idx = `p1`
        // The flag changes only when the unit caches ads (ao non-zero). Any non-zero count sets it
        // to true.
        if (config.ao != 0) flagRef.element = idx != 0
    }
}
