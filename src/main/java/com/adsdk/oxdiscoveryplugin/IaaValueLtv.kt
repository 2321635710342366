package com.adsdk.oxdiscoveryplugin

/**
 * Which of the day's AdLTV_OneDay_TopXXPercent events have fired (stored as JSON, see Constants).
 */
class IaaValueLtv {
    var isTop10 = false
    var isTop20 = false
    var isTop30 = false
    var isTop40 = false
    var isTop50 = false
    var isTop60 = false
}
