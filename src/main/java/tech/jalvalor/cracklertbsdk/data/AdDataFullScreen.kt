package tech.jalvalor.cracklertbsdk.data

/** What a loaded full-screen RTB ad reports: its price and currency. */
data class AdDataFullScreen(val price: Double, val currency: String)

/** A reward granted by a rewarded RTB ad. */
data class CrackleReward(val amount: Int = 1, val type: String = "")
