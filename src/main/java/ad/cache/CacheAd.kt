/*
 * Bundles one cached ad object, typed as Any, with its ssp, unit info, expiry time, request id and
 * format.
 */
package ad.cache

import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo

data class CacheAd(
    val ssp: String,
    val adUnitInfo: AdUnitInfo,
    val ad: Any,
    val expiryTime: Long,
    val crackleAd: CrackleAd,
    val inHouseInfo: InHouseInfo?,
    val adRequestId: String,
    val adFormat: AdFormat
)
