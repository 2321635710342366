/*
 * Function object that maps an ad extension to its url.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.vast.AdExtension

internal object VastUrlSelector : (AdExtension) -> Any? {
    override fun invoke(extension: AdExtension): Any? {
        return extension.url
    }
}
