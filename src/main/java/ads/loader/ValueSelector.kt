package ads.loader

import tech.jalvalor.cracklertbsdk.vast.AdExtension

/**
 * Returns the [AdExtension.value] of the given extension.
 */
object ValueSelector : Function1<AdExtension, Comparable<*>?> {
    /**
     * When used as a compareBy selector, null values sort before non-null ones.
     */
    override fun invoke(ext: AdExtension): Comparable<*>? = ext.bitrate
}
