package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep

/** Mediation data a host mediation adapter hands to one SSP: which host, and its info string. */
@Keep
data class AdConfig(val binder: AdRevenueBinder, val mediationInfo: String)

/** The host mediation SDK that binds an SSP's revenue. */
@Keep
enum class AdRevenueBinder {
    Max
}
