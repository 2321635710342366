// Stand-in for com.google.android.gms.ads.mediation.MediationConfiguration: one ad unit setup in
// the list that an adapter's initialize receives.
package com.google.android.gms.ads.mediation;

public class MediationConfiguration {
}
