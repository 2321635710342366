package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

/** The app part of a bid request. */
@Serializable
data class App(val bundle: String, val ver: String?)
