package com.adsdk.android.ads.interstitial.max;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.blockpuzzle.wood.jewel.jigsaw.game.R;

import ads.mediation.NativeInterstitialAd;

/**
 * Shows a loaded MAX native ad as an interstitial: the ad's view fills the screen under a close
 * button. Closing (the button or back) reports the close through the task and finishes. The task
 * and its view are handed over through the static setters before the activity starts.
 */
public class OxNativeInterstitialActivity extends Activity {
    private static NativeInterstitialAd nativeInterstitialAd;
    private static View nativeAdView;

    private NativeInterstitialAd ad;
    private boolean closed;

    public static void setNativeInterstitialAd(NativeInterstitialAd ad) {
        nativeInterstitialAd = ad;
    }

    public static void setNativeAdView(View view) {
        nativeAdView = view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = nativeInterstitialAd;
        View adView = nativeAdView;
        nativeInterstitialAd = null;
        nativeAdView = null;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        if (adView != null) {
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            root.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        Button close = new Button(this);
        close.setText(R.string.adClose);
        close.setOnClickListener(v -> close());
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        if (!closed) {
            closed = true;
            if (ad != null) {
                ad.reportLoadResult();
            }
        }
        finish();
    }
}
