package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/** An error handed to the SDK's listeners: a network's or the SDK's code and its message. */
@Keep
data class AdsError(val code: Int, val message: String)
