package ad.vast.video

/** What the VAST player (ShowFullScreenVideo) reports to the ad that started it. */
interface AdVideoCallback {
    fun onPrivacyIconClick()
    fun onAdClicked(isAdVideoClick: Boolean)
    fun onAdImpression()
    fun onAdViewabilityGenerated()
    fun onAdSkipped()
    fun onSkipClick()
    fun onAdCreativeView()
    fun onAdDisplayed()
    fun onAdFirstQuartile()
    fun onAdMidpoint()
    fun onAdThirdQuartile()
    fun onAdComplete()
    fun onAdUnmuted()
    fun onAdMuted()
    fun onAdClosed(eventsList: ArrayList<*>)
    fun onAdFailedToDisplay(errCode: Int, errMsg: String)
}
