// Stand-in for com.google.ads.mediation.admob.AdMobAdapter: only its class, the key under which a
// request carries the AdMob network extras (npa, rdp, collapsible).
package com.google.ads.mediation.admob;

public final class AdMobAdapter {}
