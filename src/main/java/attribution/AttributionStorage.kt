/*
 * One lazily created instance per process wraps the "ox_adjust_attribution" preferences. Each
 * getter reads its key on every call, and each setter writes with apply, so a new value reads back
 * at once while the disk write finishes later.
 */
package attribution

import android.content.Context
import android.content.SharedPreferences

/**
 * The Adjust attribution (adid, campaign, network) kept in preferences once Adjust has reported
 * it; null until then.
 */
class AttributionStorage private constructor(private val prefs: SharedPreferences) {

    /**
     * Setting null removes the key, so the getter returns null again.
     */
    var adid: String?
        get() = prefs.getString(KEY_ADID, null)
        set(value) = prefs.edit().putString(KEY_ADID, value).apply()

    var campaign: String?
        get() = prefs.getString(KEY_CAMPAIGN, null)
        set(value) = prefs.edit().putString(KEY_CAMPAIGN, value).apply()

    var network: String?
        get() = prefs.getString(KEY_NETWORK, null)
        set(value) = prefs.edit().putString(KEY_NETWORK, value).apply()

    companion object {
        private const val PREFS_NAME = "ox_adjust_attribution"
        private const val KEY_ADID = "adid"
        private const val KEY_CAMPAIGN = "campaign"
        private const val KEY_NETWORK = "network"

        @Volatile
        private var instance: AttributionStorage? = null

        @JvmStatic
        fun getInstance(context: Context): AttributionStorage =
            instance ?: synchronized(this) {
                // The volatile field is checked again under the lock, so two threads cannot both
                // create an instance. The application context keeps the instance from holding an
                // activity.
                instance ?: AttributionStorage(
                    context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ).also { instance = it }
            }
    }
}
