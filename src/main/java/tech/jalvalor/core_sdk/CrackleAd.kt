package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/** Price (eCPM) and size of a loaded ad. */
@Keep
data class CrackleAd(val eCpm: Double = 0.0, val width: Int = 0, val height: Int = 0)
