/*
 * Chooses ad unit ids for an AdUnitInfo at a given floor price, and starts ad loads and in-house
 * picks from the same unit. There are two strategies. SSPs that set the floor programmatically get
 * ids built by getProgrammaticAdUnitIds. Other SSPs get a comma-separated id list from
 * getFloorPriceConfig, cut into fixed-size price buckets, and the floor price selects a bucket.
 * When several ids qualify, pickRotatingAdUnit cycles through them using a next-index stored in
 * the shared AdCache.cache. Failures are reported through ErrorReporter, and the functions then
 * return a neutral default: false, an empty string, an empty map or null.
 */
package ad.cache

import app.ads.RewardedAdLoader
import app.ads.AdLoaderHelper
import android.content.Context
import app.ads.AdViewLoader
import kotlin.math.ceil
import kotlin.random.Random
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * True only when g is below 1.0 and at least config.n hours have passed since the timestamp in
 * AdCache.adMeta.a. For example, n = 2 gives a threshold of 7,200,000 ms. With n = 0 the threshold
 * is 0, so any non-negative elapsed time qualifies.
 */
internal fun AdUnitInfo.needsCacheRefresh(): Boolean {
    return if (g < 1.0) {
        val now = System.currentTimeMillis()
        val elapsed = now - AdCache.adMeta.a
        val thresholdMs = AdCache.config.n * 3600000L
        elapsed >= thresholdMs
    } else false
}

/**
 * Runs the same availability test as getFloorPriceAdUnit without picking an id, so both must be
 * kept in step. Both branches key the lookup by ssp.getName(), and any exception yields false.
 */
internal fun AdUnitInfo.isFloorPriceAdUnitAvailable(context: Context, ssp: SSP, floorPrice: Double): Boolean {
    return try {
        if (ssp.canSetFloorPriceProgrammatically()) {
            val ids = getProgrammaticAdUnitIds(this, context, ssp.getName())
            ids.isNotEmpty()
        } else {
            val cfg = getFloorPriceConfig(ssp.getName(), this)
            val floorPrices = cfg.first
            val priceBucketSize = cfg.second
            val listSize = cfg.third
            val adUnitIds = floorPrices.split(',').filter { it.isNotEmpty() }
            if (adUnitIds.isEmpty()) return false
            // Integer division counts only complete buckets, so leftover ids are ignored. For
            // example, 10 ids with listSize 3 give 3 buckets, and the tenth id is never used.
            val totalListSize = adUnitIds.size / listSize
            // The highest floor covered, in hundredths of the floor price. For example, 3 buckets
            // of size 50 cover floors up to 1.50, which is 150.
            val maxFloorPrice = totalListSize * priceBucketSize
            // Subtracting 1e-9 before ceil stops floating-point noise from pushing the value to
            // the next integer. For example, 1.1 * 100 is 110.00000000000001, which ceil would
            // turn into 111, while the buffered value gives 110.
            val floorPriceWithBuffer = ceil(floorPrice * 100 - 0.000000001).toInt()
            maxFloorPrice >= floorPriceWithBuffer
        }
    } catch (t: Throwable) {
        ErrorReporter.reportError(t.stackTraceToString(), "IS_FLOOR_PRICE_AD_UNIT_EXCEPTION")
        false
    }
}

/**
 * Returns the single id to request for format code fmt, or an empty string when no unit covers
 * floorPrice. The programmatic branch returns a lone id directly and rotates only when there are
 * several.
 */
internal fun AdUnitInfo.getFloorPriceAdUnit(context: Context, ssp: SSP, fmt: String, floorPrice: Double): String {
    return try {
        if (ssp.canSetFloorPriceProgrammatically()) {
            val adUnitIds = getProgrammaticAdUnitIds(this, context, fmt)
            if (adUnitIds.isEmpty()) {
                ""
            } else if (adUnitIds.size == 1) {
                adUnitIds[0]
            } else {
                pickRotatingAdUnit(this, fmt, adUnitIds)
            }
        } else {
            val cfg = getFloorPriceConfig(fmt, this)
            val floorPrices = cfg.first
            val priceBucketSize = cfg.second
            val listSize = cfg.third
            val adUnitIds = floorPrices.split(',').filter { it.isNotEmpty() }
            if (adUnitIds.isEmpty()) return ""
            val totalListSize = adUnitIds.size / listSize
            val floorPriceWithBuffer = floorPrice * 100 - 0.000000001
            // A floor above the top bucket yields no unit, rather than falling back to the highest
            // bucket.
            if (totalListSize * priceBucketSize < ceil(floorPriceWithBuffer).toInt()) {
                ""
            } else {
                // The bucket index is ceil(hundredths / bucketSize) - 1, capped at the last
                // bucket. With bucketSize 50, a floor of 1.00 gives 100/50 - 1 = 1, and 1.10 gives
                // ceil(2.2 - 1) = 2. So each bucket covers the range (k*50, (k+1)*50].
                val index = kotlin.math.min(ceil(ceil(floorPriceWithBuffer) / priceBucketSize - 1).toInt(), totalListSize - 1)
                // A zero floor makes the index -1 (ceil(0)/50 - 1), which is coerced to bucket 0.
                // The subList is exactly the listSize ids of the chosen bucket.
                val adUnitIdsList = adUnitIds.subList(index.coerceAtLeast(0) * listSize, (index.coerceAtLeast(0) + 1) * listSize)
                pickRotatingAdUnit(this, fmt, adUnitIdsList)
            }
        }
    } catch (t: Throwable) {
        ErrorReporter.reportError(t.stackTraceToString(), "GET_FLOOR_PRICE_AD_UNIT_EXCEPTION")
        ""
    }
}

/**
 * Round-robin over adUnitIds. The first call for a key starts at a random index, and every call
 * stores the following index modulo the list size. For example, with 3 ids and a random start of
 * 1, the calls return ids[1] and then ids[2], storing 2 and then 0.
 */
internal fun pickRotatingAdUnit(unit: AdUnitInfo, fmt: String, adUnitIds: List<String>): String {
    // Keying on unit.b plus the format lets each unit and format pair rotate independently, within
    // the process-wide AdCache.cache.
    val cacheKey = unit.b.plus("__").plus(fmt)
    return try {
        val cached = AdCache.cache[cacheKey]
        val currentIndex = cached ?: adUnitIds.indices.random(Random)
        AdCache.cache[cacheKey] = (currentIndex + 1) % adUnitIds.size
        // A stored index can exceed the current list if the list has shrunk since it was saved, so
        // min clamps it to the last element.
        adUnitIds[kotlin.math.min(currentIndex, adUnitIds.size - 1)]
    } catch (t: Throwable) {
        ErrorReporter.reportError(t.stackTraceToString(), "MULTIPLE_AD_UNIT_ID_PROGRAMMATICALLY_EXCEPTION")
        // Callers pass lists with at least one element: a bucket subList, or a programmatic list
        // of two or more ids.
        adUnitIds[0]
    }
}

/**
 * Builds extra-format units by appending a suffix to the SSP name. For example, SSP name "3" with
 * "I" gives "3I", which matches the codes handled in getProgrammaticAdUnitIds and
 * getFloorPriceConfig. AO uses the suffix "A".
 */
internal fun AdUnitInfo.getAddOnAdUnits(context: Context, ssp: SSP, floorPrice: Double): Map<AdFormat, String> {
    return try {
        val formats = mapOf(
            AdFormat.FSN to "FSN",
            AdFormat.I to "I",
            AdFormat.RI to "RI",
            AdFormat.N to "N",
            AdFormat.AO to "A"
        )
        // getFloorPriceAdUnit reports its own errors and returns an empty string, so formats
        // without a unit are dropped here instead of failing the whole map.
        val result = formats.mapValues { entry ->
            val fmt = entry.value
            getFloorPriceAdUnit(context, ssp, ssp.getName() + fmt, floorPrice)
        }.filter { it.value.isNotEmpty() }
        result
    } catch (t: Throwable) {
        ErrorReporter.reportError(t.stackTraceToString(), "GET_ADD_ON_AD_UNIT_EXCEPTION")
        emptyMap()
    }
}

/**
 * Returns the comma-separated id string, the bucket size and the number of ids per bucket for a
 * format code. Suffixed codes have their own id string but share the base code's bucket size and
 * list size. The ids-per-bucket value is forced to at least 1 because callers divide by it.
 * Unknown codes give an empty string, which callers treat as unavailable.
 */
internal fun getFloorPriceConfig(fmt: String, unit: AdUnitInfo): Triple<String, Int, Int> {
    return when (fmt) {
        "1" -> Triple(unit.d, unit.o, unit.aa.coerceAtLeast(1))
        "6" -> Triple(unit.n, unit.p, unit.ab.coerceAtLeast(1))
        "12" -> Triple(unit.af, unit.ag, unit.ac.coerceAtLeast(1))
        "15" -> Triple(unit.av, unit.aw, unit.ax.coerceAtLeast(1))
        "4" -> Triple(unit.ah, unit.ai, unit.ad.coerceAtLeast(1))
        "11" -> Triple(unit.aj, unit.ak, unit.ae.coerceAtLeast(1))
        "1I" -> Triple(unit.bj, unit.o, unit.aa.coerceAtLeast(1))
        "4I" -> Triple(unit.bl, unit.ai, unit.ad.coerceAtLeast(1))
        "6I" -> Triple(unit.bn, unit.p, unit.ab.coerceAtLeast(1))
        "11I" -> Triple(unit.bq, unit.ak, unit.ae.coerceAtLeast(1))
        "11N" -> Triple(unit.cc, unit.ak, unit.ae.coerceAtLeast(1))
        "12I" -> Triple(unit.br, unit.ag, unit.ac.coerceAtLeast(1))
        "12A" -> Triple(unit.bw, unit.ag, unit.ac.coerceAtLeast(1))
        "12N" -> Triple(unit.bu, unit.ag, unit.ac.coerceAtLeast(1))
        "15I" -> Triple(unit.bs, unit.aw, unit.ax.coerceAtLeast(1))
        else -> Triple("", 1, 1)
    }
}

// Ad unit ids for SSPs that take the floor price programmatically, chosen by format code
internal fun getProgrammaticAdUnitIds(unit: AdUnitInfo, context: Context, fmt: String): List<String> {
    // In the 3/14/16 and 17/18/19 families a single id is built as base + "_" + middle + suffix,
    // with base c or bx. The middle is the app's versionName when config.aa is set, a random
    // number in [ay, az] when both are non-zero and ordered, and 1 otherwise. List-based codes
    // split a stored comma-separated string instead.
    return when (fmt) {
        "3", "14", "16" -> {
            if (unit.c.isNotEmpty()) {
                if (AdCache.config.aa) {
                    try {
                        // String concatenation turns a null versionName into the text "null".
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        listOf(unit.c + "_" + packageInfo.versionName + "_C")
                    } catch (e: Throwable) {
                        // If the package lookup throws, the version part falls back to 1, the same
                        // as the plain default.
                        listOf(unit.c + "_" + 1 + "_C")
                    }
                } else if (unit.ay != 0 && unit.az != 0 && unit.ay <= unit.az) {
                    // nextInt's upper bound is exclusive, hence az + 1. For example, ay = 2 and az
                    // = 4 yield 2, 3 or 4.
                    listOf(unit.c + "_" + Random.nextInt(unit.ay, unit.az + 1) + "_C")
                } else {
                    listOf(unit.c + "_" + 1 + "_C")
                }
            } else {
                listOf()
            }
        }
        "17", "18", "19" -> {
            if (unit.bx.isNotEmpty()) {
                if (AdCache.config.aa) {
                    try {
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        listOf(unit.bx + "_" + packageInfo.versionName + "_Q")
                    } catch (e: Throwable) {
                        listOf(unit.bx + "_" + 1 + "_Q")
                    }
                } else if (unit.ay != 0 && unit.az != 0 && unit.ay <= unit.az) {
                    listOf(unit.bx + "_" + Random.nextInt(unit.ay, unit.az + 1) + "_Q")
                } else {
                    listOf(unit.bx + "_" + 1 + "_Q")
                }
            } else {
                listOf()
            }
        }
        "3I", "14I", "16I" -> {
            // The interstitial, rewarded-interstitial and full-screen-native variants are gated by
            // the flags cd, cf and ce. They do not check that c or bx is non-empty.
            if (unit.cd) {
                if (AdCache.config.aa) {
                    try {
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        listOf(unit.c + "_" + packageInfo.versionName + "_CI")
                    } catch (e: Throwable) {
                        listOf(unit.c + "_" + 1 + "_CI")
                    }
                } else if (unit.ay != 0 && unit.az != 0 && unit.ay <= unit.az) {
                    listOf(unit.c + "_" + Random.nextInt(unit.ay, unit.az + 1) + "_CI")
                } else {
                    listOf(unit.c + "_" + 1 + "_CI")
                }
            } else {
                listOf()
            }
        }
        "17I", "18I", "19I" -> {
            if (unit.cd) {
                if (AdCache.config.aa) {
                    try {
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        listOf(unit.bx + "_" + packageInfo.versionName + "_QI")
                    } catch (e: Throwable) {
                        listOf(unit.bx + "_" + 1 + "_QI")
                    }
                } else if (unit.ay != 0 && unit.az != 0 && unit.ay <= unit.az) {
                    listOf(unit.bx + "_" + Random.nextInt(unit.ay, unit.az + 1) + "_QI")
                } else {
                    listOf(unit.bx + "_" + 1 + "_QI")
                }
            } else {
                listOf()
            }
        }
        "3RI", "14RI", "16RI" -> {
            if (unit.cf) {
                if (AdCache.config.aa) {
                    try {
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        listOf(unit.c + "_" + packageInfo.versionName + "_CRI")
                    } catch (e: Throwable) {
                        listOf(unit.c + "_" + 1 + "_CRI")
                    }
                } else if (unit.ay != 0 && unit.az != 0 && unit.ay <= unit.az) {
                    listOf(unit.c + "_" + Random.nextInt(unit.ay, unit.az + 1) + "_CRI")
                } else {
                    listOf(unit.c + "_" + 1 + "_CRI")
                }
            } else {
                listOf()
            }
        }
        "17RI", "18RI", "19RI" -> {
            if (unit.cf) {
                if (AdCache.config.aa) {
                    try {
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        listOf(unit.bx + "_" + packageInfo.versionName + "_QRI")
                    } catch (e: Throwable) {
                        listOf(unit.bx + "_" + 1 + "_QRI")
                    }
                } else if (unit.ay != 0 && unit.az != 0 && unit.ay <= unit.az) {
                    listOf(unit.bx + "_" + Random.nextInt(unit.ay, unit.az + 1) + "_QRI")
                } else {
                    listOf(unit.bx + "_" + 1 + "_QRI")
                }
            } else {
                listOf()
            }
        }
        "3FSN", "14FSN", "16FSN" -> {
            if (unit.ce) {
                if (AdCache.config.aa) {
                    try {
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        listOf(unit.c + "_" + packageInfo.versionName + "_CF")
                    } catch (e: Throwable) {
                        listOf(unit.c + "_" + 1 + "_CF")
                    }
                } else if (unit.ay != 0 && unit.az != 0 && unit.ay <= unit.az) {
                    listOf(unit.c + "_" + Random.nextInt(unit.ay, unit.az + 1) + "_CF")
                } else {
                    listOf(unit.c + "_" + 1 + "_CF")
                }
            } else {
                listOf()
            }
        }
        "17FSN", "18FSN", "19FSN" -> {
            if (unit.ce) {
                if (AdCache.config.aa) {
                    try {
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        listOf(unit.bx + "_" + packageInfo.versionName + "_QF")
                    } catch (e: Throwable) {
                        listOf(unit.bx + "_" + 1 + "_QF")
                    }
                } else if (unit.ay != 0 && unit.az != 0 && unit.ay <= unit.az) {
                    listOf(unit.bx + "_" + Random.nextInt(unit.ay, unit.az + 1) + "_QF")
                } else {
                    listOf(unit.bx + "_" + 1 + "_QF")
                }
            } else {
                listOf()
            }
        }
        "2" -> {
            // Empty entries are dropped, so "a,,b" becomes [a, b] and an empty string becomes an
            // empty list.
            unit.an.split(',').filter { it.isNotEmpty() }
        }
        "5" -> {
            unit.e.split(',').filter { it.isNotEmpty() }
        }
        "5I" -> {
            unit.bm.split(',').filter { it.isNotEmpty() }
        }
        "5N" -> {
            unit.bt.split(',').filter { it.isNotEmpty() }
        }
        "9" -> {
            // Code 9 uses unit.b itself as the only id. Code 10 derives its id from unit.b with a
            // fixed "_1_J" suffix.
            listOf(unit.b)
        }
        "9I" -> {
            unit.bo.split(',').filter { it.isNotEmpty() }
        }
        "10" -> {
            listOf(unit.b.plus("_1_J"))
        }
        "10I" -> {
            // Every listed id gets "_JI" appended after the empty entries are filtered out.
            unit.bp.split(',').filter { it.isNotEmpty() }.map {
                it.plus("_JI")
            }
        }
        "2I" -> {
            unit.bk.split(',').filter { it.isNotEmpty() }
        }
        "5A" -> {
            unit.bv.split(',').filter { it.isNotEmpty() }
        }
        else -> {
            listOf()
        }
    }
}

@Suppress("MISSING_PERMISSION_REQUIRES_ANY_OF_PERMISSIONS_ANNOTATION")
internal fun AdUnitInfo.loadAdByType(context: Context, floorPrice: Double) {
    // Dispatches on the display type in a. Banner types go to AdViewLoader, unified types to
    // AdLoaderHelper.loadBannerAds, and full-screen and native types to their own loaders. Any
    // unrecognised type falls back to a standard banner request.
    when (this.a) {
        "Banner" -> {
            AdViewLoader.requestAds(context, listOf(AdFormat.B()), this, floorPrice = floorPrice)
        }
        "Large Banner" -> {
            AdViewLoader.requestAds(context, listOf(AdFormat.LB()), this, floorPrice = floorPrice)
        }
        "Rectangle Banner" -> {
            AdViewLoader.requestAds(context, listOf(AdFormat.RB), this, floorPrice = floorPrice)
        }
        "Leaderboard Banner" -> {
            AdViewLoader.requestAds(context, listOf(AdFormat.LeB), this, floorPrice = floorPrice)
        }
        "Adaptive Banner" -> {
            // The adaptive and custom formats are passed with zero or empty arguments here.
            AdViewLoader.requestAds(context, listOf(AdFormat.AB(0, "")), this, floorPrice = floorPrice)
        }
        "Custom Banner" -> {
            AdViewLoader.requestAds(context, listOf(AdFormat.CB(0, 0)), this, floorPrice = floorPrice)
        }
        "Unified" -> {
            AdLoaderHelper.loadBannerAds(context, listOf(AdFormat.U()), this, bidPrice = floorPrice)
        }
        "Large Unified" -> {
            AdLoaderHelper.loadBannerAds(context, listOf(AdFormat.LU()), this, bidPrice = floorPrice)
        }
        "Rectangle Unified" -> {
            AdLoaderHelper.loadBannerAds(context, listOf(AdFormat.RU), this, bidPrice = floorPrice)
        }
        "Leaderboard Unified" -> {
            AdLoaderHelper.loadBannerAds(context, listOf(AdFormat.LeU), this, bidPrice = floorPrice)
        }
        "Adaptive Unified" -> {
            AdLoaderHelper.loadBannerAds(context, listOf(AdFormat.AU(0, "")), this, bidPrice = floorPrice)
        }
        "Custom Unified" -> {
            AdLoaderHelper.loadBannerAds(context, listOf(AdFormat.CU(0, 0)), this, bidPrice = floorPrice)
        }
        "App Open" -> {
            CrackleAppOpenAd.loader.load(context, this, adzPrice = floorPrice)
        }
        "Rewarded Interstitial" -> {
            CrackleRewardedInterstitialAd.adLoader.loadRewardedInterstitial(context, this, floorPrice = floorPrice)
        }
        "Interstitial" -> {
            CrackleInterstitialAd.loader.loadInterstitial(context, this, floorPrice = floorPrice)
        }
        "Rewarded" -> {
            RewardedAdLoader.loadRewardedAd(context, this, bidPrice = floorPrice)
        }
        "Native" -> {
            AdLoaderHelper.loadNativeAds(context, this, bidPrice = floorPrice)
        }
        else -> {
            AdViewLoader.requestAds(context, listOf(AdFormat.B()), this, floorPrice = floorPrice)
        }
    }
}

/**
 * Picks an in-house entry from AdCache.serverInfo.signedPayload by weighted random choice on the
 * field o. Returns null when nothing is eligible or when an error occurs.
 */
internal fun AdUnitInfo.pickInHouseInfo(floorPrice: Double): InHouseInfo? {
    return try {
        val now = System.currentTimeMillis()
        val ads = AdCache.serverInfo.signedPayload
        // AdCache.inHouseReady and the "13" check on h do not depend on the entry, so they either
        // admit all entries or reject all of them. Per entry, the code requires that unit.b starts
        // with r.b, that k meets the floor or is zero, that now lies strictly between i and j, and
        // that the entry is not frequency-capped.
        val filtered = ads.filter { r ->
            AdCache.inHouseReady && this.h.contains("13") && this.b.startsWith(r.b) &&
                (r.k >= floorPrice || r.k == 0.0) && r.i < now && r.j > now &&
                !FrequencyCapper.isInHouseCapped(r)
        }
        if (filtered.isEmpty()) return null
        // The total weight is the sum of o over the eligible entries.
        val total = filtered.fold(0) { acc, r -> acc + r.o }
        // pick lies in [0, total). For example, with weights 2 and 3, a pick of 3.4 skips the
        // first entry (cumulative 2) and takes the second (cumulative 5). If the total is 0, pick
        // is 0 and the first entry matches at once.
        var pick = Math.random() * total
        var acc = 0
        // Returns the first entry whose running weight reaches pick. If no running sum reaches
        // pick, the result is null.
        filtered.firstOrNull { r ->
            acc += r.o
            pick <= acc
        }
    } catch (t: Throwable) {
        ErrorReporter.reportError(t.stackTraceToString(), "GET_IN_HOUSE_INFO_EXCEPTION")
        null
    }
}
