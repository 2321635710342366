package events

/** What the static full-screen ad (ShowFullScreenStatic) reports. */
interface AdEventListener {
    fun onAdDisplayed()
    fun onAdClicked()
    fun onAdViewabilityGenerated()
    fun onAdClosed()
    fun onAdFailedToDisplay(errCode: Int, errMsg: String)
}
