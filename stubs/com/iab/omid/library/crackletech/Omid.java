/* Stand-in for the IAB Open Measurement SDK (OMID, partner build "crackletech"): called members only; measurement is not performed. */
package com.iab.omid.library.crackletech;

public final class Omid {
    private static boolean active;
    public static void activate(android.content.Context context) { active = true; }
    public static boolean isActive() { return active; }
}
