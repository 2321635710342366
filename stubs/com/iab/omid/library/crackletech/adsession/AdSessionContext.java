/* Stand-in for the IAB Open Measurement SDK (OMID, partner build "crackletech"): called members only; measurement is not performed. */
package com.iab.omid.library.crackletech.adsession;

import java.util.List;

public final class AdSessionContext {
    private AdSessionContext() {}
    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent, List<VerificationScriptResource> verificationScriptResources, String contentUrl, String customReferenceData) { return new AdSessionContext(); }
}
