package tech.jalvalor.cracklertbsdk.listeners

/** What a CrackleRtbMrecVideo reports to the ad that hosts it (the banner view or the native ad). */
interface CrackleRtbMrecListener {
    fun onAdLoadSucceeded()
    fun onAdLoadFailed()
    fun onAdDisplayed()
    fun onAdFailedToDisplay(errMsg: String)
    fun onAdClicked()
    fun onAdImpression()
    fun onAdViewabilityGenerated()
    fun onAdFirstQuartileGenerated()
    fun onAdSecondQuartileGenerated()
    fun onAdThirdQuartileGenerated()
    fun onAdFourthQuartileGenerated()
}
