/* Stand-in for the IAB Open Measurement SDK (OMID, partner build "crackletech"): called members only; measurement is not performed. */
package com.iab.omid.library.crackletech.adsession;

import java.net.URL;

public final class VerificationScriptResource {
    private VerificationScriptResource() {}
    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL url, String parameters) { return new VerificationScriptResource(); }
    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(URL url) { return new VerificationScriptResource(); }
}
