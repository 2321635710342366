// Stand-in for the Adjust SDK (com.adjust.sdk.AdjustAttribution): the install's attribution.
package com.adjust.sdk;

public class AdjustAttribution {
    public String network;
    public String campaign;
}
