/*
 * Process-wide entry point that picks one mediation adapter, either MaxSdkAdapter or
 * AdMobProvider, and forwards the AdSdkAdapter calls to it. initialize2 or initializeWithPlatform
 * must run first: until platformAds is set, the forwarding calls do nothing and isInitialized
 * reports false. initializeModules starts the shared ad modules once per process. Later
 * initialization requests either complete at once or wait on the adapter's pending listener list.
 * Consent and game level updates also reach helpers outside the adapter, so they take effect even
 * before initialization.
 */
package app.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import ads.mediation.AdMobProvider;
import ads.mediation.AdRestrictManager;
import ads.mediation.AdSdkAdapter;
import ads.mediation.NetworkChangeNotifier;
import ads.mediation.DynamicConfigManager;
import ads.mediation.EventListener;
import ads.mediation.LtvUtils;
import ads.mediation.MaxSdkAdapter;
import ads.mediation.MediationSwitch;
import ads.mediation.SdkInfo;
import ads.mediation.SdkPreferenceStore;
import ads.mediation.SessionTracker;
import ads.mediation.UnityAdsGdprHelper;
import ads.mediation.UserValueSegmentManager;

import app.ads.events.AdEventReporter;
import app.config.DeviceInfo;
import app.config.KeywordManager;

import settings.AdSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Core SDK singleton that delegates to the selected platform adapter.
 */
public class SdkCore implements AdSdkAdapter {
    
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile SdkCore instance;
    
    private Context context;
    private Context appContext;
    /**
     * Null until initializeWithPlatform runs; only MaxSdkAdapter or AdMobProvider are assigned
     * here.
     */
    private AdSdkAdapter platformAds;
    private boolean initialized = false;
    private boolean debugEnabled = false;
    private boolean enabled = true;
    private boolean gdprConsent = false;
    /**
     * Set once the shared modules start and not cleared anywhere here, so a second initialization
     * does not start them again.
     */
    private boolean coreInitialized = false;
    
    private SdkCore() {}
    
    public static SdkCore getInstance() {
        if (instance == null) {
            synchronized (SdkCore.class) {
                if (instance == null) {
                    instance = new SdkCore();
                }
            }
        }
        return instance;
    }
    
    @Override
    public void setMuted2(Context context, boolean consent) {
        this.gdprConsent = consent;
        if (platformAds != null) {
            platformAds.setMuted2(context, consent);
        }
    }
    
    @Override
    public void initialize2(Context context, InitializationListener listener) {
        // Reuses the platform stored by MediationSwitch, so the adapter chosen by the last
        // initializeWithPlatform call is picked again.
        initializeWithPlatform(context, getNetworkType(context), listener);
    }
    
    @Override
    public void setUserIdentifier2(Context context, String identifier) {
        if (platformAds != null) {
            platformAds.setUserIdentifier2(context, identifier);
        }
    }
    
    @Override
    public void handleMemoryLevel(Context context, int level) {
        if (platformAds != null) {
            platformAds.handleMemoryLevel(context, level);
        }
        // Stored as the game level even when no adapter is set yet.
        SdkPreferenceStore.getInstance().setGameLevel(level);
    }
    
    @Override
    public boolean isInitialized() {
        return platformAds != null && platformAds.isInitialized();
    }
    
    @Override
    public void showMediationDebugger2(Activity activity) {
        if (platformAds != null) {
            platformAds.showMediationDebugger2(activity);
        }
    }
    
    @Override
    public void setHasUserConsent(boolean hasConsent, Context context) {
        if (platformAds != null) {
            platformAds.setHasUserConsent(hasConsent, context);
        }
        // Applied to the Unity Ads GDPR helper whether or not an adapter exists.
        UnityAdsGdprHelper.getInstance().applyGdprConsent(context, hasConsent);
    }
    
    @Override
    public String getSdkVersion() {
        return SdkInfo.getSdkVersion(this);
    }
    
    /**
     * Initializes the SDK with the given platform.
     */
    public void initializeWithPlatform(Context context, int platform, InitializationListener listener) {
        this.context = context;
        // The application context is kept for getContext and for the WebView directory step, and
        // it outlives the Activity or Service context passed in.
        this.appContext = context.getApplicationContext();
        this.initTimestamp = System.currentTimeMillis();
        
        // Platform 0 selects MAX and 1 selects AdMob; every call replaces the adapter and stores
        // the choice, even when the modules are already running.
        if (platform == 0) {
            this.platformAds = MaxSdkAdapter.getInstance();
        } else if (platform == 1) {
            this.platformAds = AdMobProvider.getInstance();
        } else {
            throw new IllegalArgumentException("Unknown Platform");
        }
        
        MediationSwitch.setMediationType(context, platform);
        
        initializeModules(context, listener);
    }
    
    private void initializeModules(Context context, InitializationListener listener) {
        // Later calls skip module start-up; the cast in the waiting branch relies on platformAds
        // being one of the two adapters set in initializeWithPlatform.
        if (coreInitialized) {
            // A later caller is answered at once when the adapter is ready; while its start is
            // pending it waits with the adapter's own listeners, so the SDK is not started twice.
            if (listener != null && isInitialized()) {
                listener.onInitializationComplete();
            } else if (listener != null) {
                (platformAds instanceof MaxSdkAdapter ? ((MaxSdkAdapter) platformAds).initCallbacks : ((AdMobProvider) platformAds).pendingCallbacks).add(listener);
            }
            return;
        }
        // Set before any module starts, so a call that arrives during start-up takes the early
        // path above.
        coreInitialized = true;
        
        DynamicConfigManager.getInstance().init(context);
        DeviceInfo.applyWebViewDataDirectorySuffix(appContext);
        UserValueSegmentManager.getInstance().initWithCurrentContext();
        // The stored keywords load before the adapter starts: MAX builds its init segments from them.
        KeywordManager.getInstance().loadIfNeeded(context);
        // The listener goes to the adapter; the modules after this line start without waiting for
        // it to complete.
        platformAds.initialize2(context, listener);
        SessionTracker.getInstance().startTracking(context);
        SdkPreferenceStore.getInstance().init(context);
        NetworkChangeNotifier.getInstance().registerNetworkChangeListener(context);
        AdRestrictManager.getInstance().loadLocalRestrict(context);
    }
    
    public boolean isInitialized2() {
        return initialized;
    }

    public int getNetworkType(Context context) {
        return MediationSwitch.getMediationType(context);
    }
    
    public Context getContext() {
        return appContext;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public boolean isDebugEnabled() {
        return debugEnabled;
    }
    
    private int errorCount = 0;
    
    public int getRetryCount() {
        return errorCount;
    }
    
        /**
         * Reloads settings, user value segments and restrictions from Firebase-backed sources, the
         * counterparts of the local loads in initializeModules; getContext is null until
         * initializeWithPlatform has run.
         */
        public void resetState() {
        AdSettings.reset();
        UserValueSegmentManager.getInstance().initFromFirebase(getContext());
        AdRestrictManager.getInstance().loadFirebaseRestrict();
    }
    
    private List eventListeners = new ArrayList<>();
    private long initTimestamp;
    
    private AdapterConfig adapterConfig;
    
    /**
     * Returns the event frequency AdEventReporter holds for the given id.
     */
    public int getResolvedId(int id) {
        return AdEventReporter.getEventFrequency(id);
    }
    
    public AdapterConfig getAdapterConfig() {
        return adapterConfig;
    }
    
    /**
     * The list is a plain ArrayList: adding the same listener twice stores it twice, and
     * removeListener drops one occurrence.
     */
    public void addListener(EventListener listener) {
        eventListeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        eventListeners.remove(listener);
    }
    
    /**
     * Returns the stored LTV value from LtvUtils.
     */
    public double getRandomValue() {
        return LtvUtils.getStoredLtv() ;
    }
    
        public void setAdapterConfig(AdapterConfig config) {
        this.adapterConfig = config;
    }
    
    public long getInitTimestamp() {
        return initTimestamp;
    }
    
    public void sendEvent(String eventName, Bundle eventData) {
        AdEventReporter.reportSdkState(eventName, eventData);
    }
    
}
