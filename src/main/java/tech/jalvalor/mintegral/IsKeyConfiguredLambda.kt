/*
 * Reports whether AdConfig.key is non-empty; the companion holds one shared instance.
 */
package tech.jalvalor.mintegral

import app.reward.AdConfig

class IsKeyConfiguredLambda : () -> Boolean {
    override fun invoke() = AdConfig.key.isNotEmpty()

    companion object {
        val instance = IsKeyConfiguredLambda()
    }
}
