/*
 * Records bid outcomes per ad unit in AdCache.adMeta. On a loss, the cached ad, if there is one,
 * goes back into AdCache.cachedAds, which is then re-sorted; without one, the unit's counter is
 * decremented instead. For a nonzero price, the loss count is then incremented and the loss price
 * overwritten. A win always adds one to the win count, and with a cached ad it also adds the
 * PriceCalculator-adjusted price to the running win total. Exceptions are reported through
 * ErrorReporter and never thrown to the caller.
 */
package ad.cache

import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.BidEntry

object NoticeSender {

    fun sendLossNotice(
        adFormat: AdFormat,
        adUnitId: String,
        price: Double,
        cachedAd: CacheAd?
    ) {
        try {
            val adUnitInfo = AdCache.getAdUnitInfo(adFormat, adUnitId)
            if (cachedAd != null) {
                AdCache.cachedAds.apply {
                    add(cachedAd)
                    if (size > 1) {
                        sortWith(CachedAdComparator())
                    }
                }
            } else {
                AdCacheManager.decrementCounter(adUnitInfo.b)
            }

            // A zero price leaves loss statistics unchanged, even though the cached ad has already
            // been re-added.
            if (price == 0.0) {
                return
            }

            AdCache.adMeta.entries.apply {
                val existing = backing.find { it.adUnitId == adUnitInfo.b }
                if (existing != null) {
                    existing.lossCount += 1
                    // The loss price is overwritten with the latest value, whereas winPrice
                    // accumulates.
                    existing.lossPrice = price
                } else {
                    backing.add(BidEntry(adUnitInfo.b, lossCount = 1, lossPrice = price))
                }
            }

        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "SEND_LOSS_NOTICE_EXCEPTION")
        }
    }

    fun sendWinNotice(
        adFormat: AdFormat,
        adUnitId: String,
        price: Double,
        cachedAd: CacheAd?
    ) {
        try {
            if (cachedAd != null) {
                val adjustedPrice = PriceCalculator.calculatePrice(cachedAd, price)
                val adUnitInfo = AdCache.getAdUnitInfo(adFormat, adUnitId)
                AdCache.adMeta.entries.apply {
                    val existing = backing.find { it.adUnitId == adUnitInfo.b }
                    if (existing != null) {
                        existing.winCount += 1
                        existing.winPrice += adjustedPrice
                    } else {
                        backing.add(BidEntry(adUnitInfo.b, winCount = 1, winPrice = adjustedPrice))
                    }
                }
                return
            }

            // Without a cached ad, only the win count changes and winPrice stays as it was.
            val adUnitInfo = AdCache.getAdUnitInfo(adFormat, adUnitId)
            AdCache.adMeta.entries.apply {
                val existing = backing.find { it.adUnitId == adUnitInfo.b }
                if (existing != null) {
                    existing.winCount += 1
                } else {
                    backing.add(BidEntry(adUnitInfo.b, winCount = 1))
                }
            }

        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "SEND_WIN_NOTICE_EXCEPTION")
        }
    }
}
