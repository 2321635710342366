package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/** Price (eCPM) and size of a loaded ad. */
@Keep
data class CrackleAd(val eCpm: Double = 0.0, var width: Int = 0, var height: Int = 0)
