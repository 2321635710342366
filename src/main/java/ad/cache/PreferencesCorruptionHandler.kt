package ad.cache

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.core.emptyPreferences
import kotlin.jvm.internal.Lambda

/**
 * Handles DataStore corruption: the exception is dropped and emptyPreferences() is returned in
 * place of the stored data.
 */
internal object PreferencesCorruptionHandler : Lambda<Any?>(1), (CorruptionException) -> Any? {

    override fun invoke(it: CorruptionException): Any? {
        return emptyPreferences()
    }
}
