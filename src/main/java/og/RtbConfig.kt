package og

import tech.jalvalor.cracklertbsdk.core.data.network.model.request.App

/** What CrackleRtbSdk.init gathers for bid requests: the app and the user's privacy signals. */
object RtbConfig {
    class User(var consent: String = "")
    class Regulation(var gdpr: Int = 0, var gpp: String = "", var usPrivacy: String = "")

    val user = User()
    val regulation = Regulation()
    var app: App? = null
}
