package ad.cache

import java.util.concurrent.ConcurrentHashMap

/**
 * The floor price the host last set for each ad format (the ad objects' sfp, by AdFormat.a). A
 * load whose bid price is under its format's floor answers no fill.
 */
object BidFloorStore {
    private val floors = ConcurrentHashMap<String, Double>()

    fun store(formatKey: String, floorPrice: Double) {
        floors[formatKey] = floorPrice
    }

    fun isBelowFloor(formatKey: String, bidPrice: Double): Boolean = bidPrice < (floors[formatKey] ?: 0.0)
}
