/*
 * Maps a VAST AdExtension to its bitrate, returned loosely typed as Any?.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.vast.AdExtension

internal val vastItemValueSelector: (vastItemTagName: AdExtension) -> Any? = { t ->
    t.bitrate
}
