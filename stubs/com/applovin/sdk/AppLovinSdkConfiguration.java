// Stand-in for com.applovin.sdk.AppLovinSdkConfiguration. The consent geography and the country
// code are what a run sets (defaults: UNKNOWN, "").
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    public enum ConsentFlowUserGeography { UNKNOWN, GDPR, OTHER }
    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    public static ConsentFlowUserGeography userGeography = ConsentFlowUserGeography.UNKNOWN;
    public static String countryCode = "";

    public ConsentFlowUserGeography getConsentFlowUserGeography() { return userGeography; }

    public ConsentDialogState getConsentDialogState() {
        return userGeography == ConsentFlowUserGeography.GDPR ? ConsentDialogState.APPLIES
                : userGeography == ConsentFlowUserGeography.OTHER ? ConsentDialogState.DOES_NOT_APPLY : ConsentDialogState.UNKNOWN;
    }

    public String getCountryCode() { return countryCode; }
}
