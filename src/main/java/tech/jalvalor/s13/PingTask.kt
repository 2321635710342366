package tech.jalvalor.s13

import ad.vast.video.SendUrlPing

/** Sends a GET to each URL of urls ("~~~" between them); empty parts are skipped, failures swallowed. */
class PingTask(private val urls: String) {
    suspend fun run() {
        for (url in urls.split("~~~")) {
            if (url.isNotBlank()) SendUrlPing(url.trim()).run()
        }
    }
}
