package ad.cache

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Flags hidden in a GAM answer (MediationManager.processGamInteraction). */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.GamParameters")
@Keep
data class GamParameters(
    @SerialName("a") val initializeSdk: Boolean? = null,
    @SerialName("b") val forceRefresh: Boolean? = null
)
