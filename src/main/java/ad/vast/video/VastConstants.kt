package ad.vast.video

/** Mime types the player takes, most preferred first. */
object VastConstants {
    val videoMimeTypes = listOf(
        "video/mp4", "video/webm", "video/3gpp", "video/x-quicktime",
        "application/x-mpegURL", "application/x-mpegurl", "application/dash+xml",
    )
    val imageMimeTypes = listOf("image/png", "image/jpeg", "image/jpg", "image/gif", "image/svg+xml")
}
