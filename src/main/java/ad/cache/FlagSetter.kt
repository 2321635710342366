package ad.cache

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.core.AdUnitInfo

class FlagSetter(val config: AdUnitInfo, val flagRef: Ref.BooleanRef) : Lambda<Any?>(2), (Any?, Any?) -> Any? {
    override fun invoke(`p1`: Any?, `p2`: Any?): Any? {
        val idx = (`p1` as Number).toInt()
        `p2` as CacheAd
        // The flag changes only when flagOverride is non-zero. Any non-zero index sets it to true.
        if (config.flagOverride != 0) flagRef.element = idx != 0
        return Unit
    }
}
