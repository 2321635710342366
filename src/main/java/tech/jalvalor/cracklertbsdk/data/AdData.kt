package tech.jalvalor.cracklertbsdk.data

/** What a loaded RTB banner reports: the bid's price, creative size, expiry and demand partner. */
data class AdData(
    val price: Double?,
    val width: Int?,
    val height: Int?,
    val expiryTime: Int?,
    val demandPartner: String?,
)
