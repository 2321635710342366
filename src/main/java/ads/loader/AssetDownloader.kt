package ads.loader

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd

/**
 * Downloads a single asset (video, endcard image, or privacy icon) to a local cache file.
 */
class AssetDownloader(
    private val url: String,
    private val assetType: String,
    private val ad: CrackleRtbInterstitialAd,
) {
    suspend fun download() {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()

            val extension = CrackleRtbInterstitialAd.getFileExtension(ad, url, assetType)
            // The name is built from the asset type and the URL's hash code, so the same URL and
            // type get the same name, and a repeat download overwrites the earlier file.
            val filename = "${assetType}_${url.hashCode()}.$extension"

            val appContext = ad.appContext
            requireNotNull(appContext)
            val cacheDir = File(appContext.filesDir, "cached_assets_cr")
            if (!cacheDir.exists()) cacheDir.mkdirs()

            val localFile = File(cacheDir, filename)
            connection.inputStream.use { input ->
                FileOutputStream(localFile).use { output ->
                    input.copyTo(output)
                }
            }

            val localPath = "file://${localFile.absolutePath}"
            // Asset types other than video, endCard and icon are still written to disk, but their
            // path is not stored.
            when (assetType) {
                "video" -> ad.localVideoPath = localPath
                "endCard" -> ad.localEndCardPath = localPath
                "icon" -> ad.localIconPath = localPath
            }
        } catch (th: Throwable) {
        }
    }
}
