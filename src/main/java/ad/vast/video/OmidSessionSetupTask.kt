/*
 * Prepares an Open Measurement native video session before the ad content loads. When Omid is
 * active it stores a partner on the video. If a partner exists, it reads the OM SDK script from
 * assets, builds verification script resources from three index-aligned lists, and stores the
 * session configuration and context on the video. It then calls loadAdContent whether or not a
 * session was prepared. Any throwable instead reports code 900 with the message and stack trace,
 * then finishes the video.
 */
package ad.vast.video

import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.CreativeType
import com.iab.omid.library.crackletech.adsession.ImpressionType
import com.iab.omid.library.crackletech.adsession.Owner
import com.iab.omid.library.crackletech.adsession.Partner
import com.iab.omid.library.crackletech.adsession.VerificationScriptResource
import java.net.URL
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class OmidSessionSetupTask(
    private val video: ShowFullScreenVideo,
    private val resourceUrls: ArrayList<String?>,
    private val vendorNames: ArrayList<String?>,
    private val verificationParams: ArrayList<String?>,
    private val customReferenceData: String?,
    private val contentUrl: String?,
) {
    suspend fun run() {
        val e = try {
            if (Omid.isActive()) {
                video.partner = Partner.createPartner("examplepartner", "1.5.2")
            }
            // The partner is read back from video, so one set earlier is still used when isActive
            // is false.
            val partner = video.partner
            if (partner != null) {
                // Load the OMSDK service JavaScript.

                val omsdkJs = video.assets.open("omsdk-v1_5_2.js").bufferedReader(Charsets.UTF_8).use { it.readText() }

                // Create a List<VerificationScriptResources> object.
                val resources = ArrayList<VerificationScriptResource>()
                // resourceUrls drives the loop, and getOrNull gives null where the vendor or
                // parameter lists are shorter. If index 1 has vendor "v" and params "p", the
                // resource carries parameters; if either is null or empty, it does not. A null URL
                // is skipped in both cases. A malformed URL throws and fails the whole setup.
                for (i in resourceUrls.indices) {
                    val vendorKey = vendorNames.getOrNull(i)
                    val url = resourceUrls[i]
                    val params = verificationParams.getOrNull(i)
                    if (!vendorKey.isNullOrEmpty() && !params.isNullOrEmpty()) {
                        if (url != null) {
                            resources.add(
                                VerificationScriptResource.createVerificationScriptResourceWithParameters(
                                    vendorKey, URL(
                                        url
                                    ), params
                                )
                            )
                        }
                    } else {
                        if (url != null) {
                            resources.add(
                                VerificationScriptResource.createVerificationScriptResourceWithoutParameters(
                                    URL(
                                        url
                                    )
                                )
                            )
                        }
                    }
                }

                // Create the AdSessionConfiguration for a native ad session containing video.
                video.adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.VIDEO,
                    ImpressionType.ONE_PIXEL,
                    Owner.NATIVE,
                    Owner.NATIVE,
                    false
                )
                // Create the AdSessionContext for a native ad session containing video.

                video.adSessionContext = AdSessionContext.createNativeAdSessionContext(
                    partner,
                    omsdkJs,
                    resources,
                    customReferenceData,
                    null
                )

            }
            // A null customReferenceData or contentUrl is passed as an empty string. The return
            // skips the failure report below.
            ShowFullScreenVideo.loadAdContent(video, customReferenceData ?: "", contentUrl ?: "")
            return
        } catch (e2: Throwable) {
            e2
        }
        // The stack frames are joined with newlines and appended to the message for the 900
        // report.
        val stackTrace = e.stackTrace.joinToString("\n")
        ShowFullScreenVideo.adCallback?.onAdFailedToDisplay(900, "${e.message}\n$stackTrace")
        video.finish()
    }
}
