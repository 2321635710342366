/*
 * Prepares Open Measurement for an MREC video ad and then loads the ad's markup. When the OM SDK
 * is active, a partner is created. With a partner, the bundled OM script, one verification
 * resource per usable media file and a native-owned video configuration are built and stored on
 * the video as its session config and context. Any throw during this setup returns before loading.
 * The load runs afterwards, and its own failures are swallowed.
 */
package ads.loader

import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.CreativeType
import com.iab.omid.library.crackletech.adsession.ImpressionType
import com.iab.omid.library.crackletech.adsession.Owner
import com.iab.omid.library.crackletech.adsession.Partner
import com.iab.omid.library.crackletech.adsession.VerificationScriptResource
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo
import java.net.MalformedURLException
import java.net.URL

internal class OmidSessionSetup(
    private val video: CrackleRtbMrecVideo,
    private val adm: String
) {

    operator fun invoke() {
        try {
            // 1) Partner
            if (Omid.isActive()) {
                val partnerName = "crackletech"
                val partnerVersion = "1.5.2"
                // When OM is inactive the partner is not cleared, so a partner already on the
                // video still lets step 2 run.
                video.partner = Partner.createPartner(partnerName, partnerVersion)
            }

            // 2) Context, only when a partner was created
            video.partner?.let { partner ->
                // read the OM SDK script bundled in the assets
                val injectable = video.resources.assets
                    .open("omsdk-v1_5_2.js")
                    .bufferedReader()
                    .use { it.readText() }

                val verificationScriptResources = mutableListOf<VerificationScriptResource>()
                val videoFiles = video.adData?.mediaFiles
                // Loops by index up to the media file count, and a null list gives zero passes.
                for (i in 0 until (videoFiles?.size ?: 0)) {
                    val videoObj = video.adData?.mediaFiles?.get(i)
                    val vendor = videoObj?.vendor
                    val params = videoObj?.parameters
                    val scriptFile = try {
                        // The parameterised resource needs both vendor and parameters non-null and
                        // non-empty. For example, a vendor with empty parameters falls to the else
                        // branch, which uses only the script URL.
                        if (vendor != null && vendor != "" && params != null && params != ""
                        ) {
                            VerificationScriptResource.createVerificationScriptResourceWithParameters(
                                vendor.toString(),
                                URL(videoObj?.jsResource.toString()),
                                params
                            )
                        } else {
                            // A URL that does not parse throws here, and that media file is skipped.
                            VerificationScriptResource.createVerificationScriptResourceWithoutParameters(URL(videoObj?.jsResource.toString()))
                        }
                    } catch (_: MalformedURLException) {
                        // Skips only this media file, so the list ends up holding just the
                        // resources whose URL parsed.
                        continue
                    }
                    verificationScriptResources.add(scriptFile)
                }

                // Ad session configuration for VAST video
                val cfg = AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.VIDEO, // creative type
                    ImpressionType.ONE_PIXEL,
                    Owner.NATIVE,
                    Owner.NATIVE,
                    false
                )
                // Config and context are assigned only inside the partner block; without a partner
                // they keep whatever values the video already had.
                video.adSessionConfig = cfg
                video.adSessionContext =
                    AdSessionContext.createNativeAdSessionContext(partner, injectable, verificationScriptResources, video.videoUrl, null)
            }
        } catch (_: Throwable) {
            // the ad is not loaded when the measurement setup fails
            return
        }
        try {
            // Runs even when no partner exists, so the markup loads without a measurement session.
            video.loadAdHtml(video.videoUrl, adm)
        } catch (_: Throwable) {
        }
    }
}
