/*
 * Ignores the Int it receives and loads app IDs through SdkBootstrap.
 */
package tech.jalvalor.mintegral

import android.content.Context
import app.reward.SdkBootstrap

class InitLambda(
    private val context: Context
) : (Int) -> Unit {
    override fun invoke(code: Int) {
        SdkBootstrap.loadAppIds(context)
    }
}
