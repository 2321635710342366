package eg

import android.content.Context
import android.preference.PreferenceManager
import og.RtbConfig

/** Keeps the bid requests' consent in step with the IAB TCF string a CMP stores later. */
fun SyncConsent(context: Context) {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    prefs.registerOnSharedPreferenceChangeListener(listener)
}

private val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
    if (key == "IABTCF_TCString") RtbConfig.user.consent = prefs.getString(key, "") ?: ""
}
