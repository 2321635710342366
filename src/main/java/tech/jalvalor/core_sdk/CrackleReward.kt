package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/**
 * Represents a reward given to a user based on their interaction
 * with an ad or ad units.
 *
 * @param amount The number of units awarded.
 * @param type The type of reward.
 */
@Keep
data class CrackleReward(
    val amount: Int = 1,
    val type: String = ""
)
