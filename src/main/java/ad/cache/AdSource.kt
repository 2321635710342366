/*
 * Pairs an SSP with a floor price, with value equality and a matching hash so equal pairs work as
 * map or set keys.
 */
package ad.cache

import tech.jalvalor.core_sdk.ssp.SSP

class AdSource(val ssp: SSP, val floorPrice: Double) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdSource) return false
        // compareTo counts NaN equal to NaN and 0.0 unequal to -0.0, which agrees with
        // Double.hashCode used below.
        return ssp == other.ssp && floorPrice.compareTo(other.floorPrice) == 0
    }

    override fun hashCode(): Int = 31 * ssp.hashCode() + floorPrice.hashCode()

    override fun toString(): String =
        "SspFloorPrice(ssp=$ssp, fp=$floorPrice)"
}
