/*
 * Forwards each full-screen ad event to the launcher's listener, reading it again on every call,
 * so an event is dropped whenever that listener is null.
 */
package ads.loader

import events.AdEventListener

internal class DelegatingAdEventListener(private val delegate: FullScreenLauncher) : AdEventListener {
    override fun onAdClicked() {
        delegate.listener?.onAdClicked()
    }

    override fun onAdClosed() {
        delegate.listener?.onAdClosed()
    }

    override fun onAdDisplayed() {
        delegate.listener?.onAdDisplayed()
    }

    override fun onAdViewabilityGenerated() {
        delegate.listener?.onAdViewabilityGenerated()
    }

    override fun onAdFailedToDisplay(errorCode: Int, errMsg: String) {
        delegate.listener?.onAdFailedToDisplay(errorCode, errMsg)
    }
}
