/*
 * Events go to the Firebase Analytics instance for ContextHolder's application context; the
 * one-argument form logs with null parameters.
 */
package com.teltano.stats;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import core.ContextHolder;

/** The game's analytics events, logged to Firebase Analytics. */
public class Stats {
    public static void onEvent(String name) {
        onEvent(name, null);
    }

    public static void onEvent(String name, Bundle params) {
        FirebaseAnalytics.getInstance(ContextHolder.getContext()).logEvent(name, params);
    }
}
