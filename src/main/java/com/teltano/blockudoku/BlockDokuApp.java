/*
 * Application class that runs the SafeDK hook before the base onCreate and starts the tracking SDK
 * in the main process.
 */
package com.teltano.blockudoku;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import core.AppUtils;
import core.ContextHolder;
import tracking.TrackingConfig;
import tracking.TrackingSdk;

public class BlockDokuApp extends ContextHolder
{
    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/teltano/blockudoku/BlockDokuApp;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
        // Other processes of the app skip tracking setup.
        if (AppUtils.isMainProcess(this)) {
            TrackingConfig config = new TrackingConfig();
            config.appId = "YOUR_APP_TOKEN";
            config.debugMode = false;
            sdk = TrackingSdk.init(this, config, null);
        }
    }
}
