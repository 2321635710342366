/*
 * Maps an AdSource to its SSP's name; any other argument makes the cast throw.
 */
package app.ads

import ad.cache.AdSource

object ResultNameSelector : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val source = p1 as AdSource
        return source.ssp.getName()
    }
}
