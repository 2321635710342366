package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File

/** The RTB asset cache folder and the network check the video player makes. */
object CacheChecker {
    /** Makes sure the asset cache folder exists. */
    fun checkCache(context: Context) {
        File(context.filesDir, "cached_assets_cr").mkdirs()
    }

    /** Drops partial downloads (empty files) left in the cache folder. */
    fun restoreCache(context: Context) {
        File(context.filesDir, "cached_assets_cr").listFiles()?.filter { it.length() == 0L }?.forEach { it.delete() }
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
