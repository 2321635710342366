package ads.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

internal class AssetDownloadJob(
    private val url: String,
    private val assetType: String,
    private val ad: CrackleRtbRewardedAd
) {
    fun run() {
        try {
            val uri = URL(url)
            val connection = uri.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val extension = CrackleRtbRewardedAd.resolveFileExtension(ad, url, assetType)
            // The same type and URL always give the same name, so a repeat download overwrites the
            // file: type icon, hash 12345 and extension ext give icon_12345.ext.
            val fileName = "${assetType}_${url.hashCode()}.$extension"
            val directory = File(ad.context!!.filesDir, "cached_assets_cr")
            if (!directory.exists()) directory.mkdirs()
            val file = File(directory, fileName)
            val cr = connection.inputStream
            cr.use { input -> FileOutputStream(file).use { output -> input.copyTo(output) } }
            val localUrl = "file://${file.absolutePath}"
            // Other asset types still leave the file on disk but set no field.
            when (assetType) {
                "video" -> ad.localVideoUrl = localUrl
                "icon" -> ad.localIconUrl = localUrl
                "endCard" -> ad.localEndCardUrl = localUrl
            }
        } catch (e: Throwable) {
        }
    }
}
