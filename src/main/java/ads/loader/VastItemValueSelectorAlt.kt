/*
 * Gives the same selection as vastItemValueSelector: the extension's bitrate as an untyped value.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.vast.AdExtension

internal val vastItemValueSelectorAlt: (vastItemTagName: AdExtension) -> Any? = { t ->
    t.bitrate
}
