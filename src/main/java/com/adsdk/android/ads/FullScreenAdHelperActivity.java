package com.adsdk.android.ads;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started with FLAG_ACTIVITY_CLEAR_TOP and is_finish=true when a full-screen ad did not close: the
 * ad activity above it is cleared and this one finishes.
 */
public class FullScreenAdHelperActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("is_finish", false)) {
            finish();
        }
    }
}
