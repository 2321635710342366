package app.ads

import ad.cache.AdSource
import callbacks.PaidEventCallback

object ResultNameSelector : PaidEventCallback {
    override fun invoke(p1: Any?): Any? {
        // Maps an AdSource to its SSP name; other argument types throw.
        val source = p1 as AdSource
        return source.ssp.getName()
    }
}
