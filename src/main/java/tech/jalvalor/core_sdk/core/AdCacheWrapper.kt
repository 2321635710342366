package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.CopyOnWriteListWrapper
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The stored impression times per ad unit, for the frequency caps (FrequencyCapper). */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.f1")
@Keep
data class AdCacheWrapper(
    @SerialName("a") val impressions: CopyOnWriteListWrapper<SdkResponseItem> = CopyOnWriteListWrapper()
)
