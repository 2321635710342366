/*
 * Abstract listener type for interstitial ad events, adding nothing to AdListenerAdapter.
 */
package app.interstitial;

import ads.mediation.AdListenerAdapter;

public abstract class AdEventCallback extends AdListenerAdapter {}
