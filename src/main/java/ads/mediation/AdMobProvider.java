package ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.ads.events.AdEventReporter;
import app.config.DeviceInfo;
import app.sdk.InitializationListener;
import app.consent.ConsentState;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.ArrayList;
import java.util.Map;

/**
 * Google AdMob mediation adapter, provided as a lazily created singleton.
 *
 * <p>Callers can register multiple initialization listeners; all of them are notified
 * when the SDK is ready.</p>
 *
 * <p>Implements {@link AdSdkAdapter} for abstraction-layer routing.</p>
 *
 */
public class AdMobProvider implements AdSdkAdapter {

    /** Singleton instance, lazily created under double-checked lock. */
    public static volatile AdMobProvider instance = null;

    /**
     * Returns the singleton instance of {@link AdMobProvider}.
     *
     * <p>Uses double-checked locking for thread-safe lazy initialization without
     * the performance penalty of a fully synchronized method.</p>
     *
     * @return The singleton {@link AdMobProvider} instance.
     */
    public static AdMobProvider getInstance() {
        // instance is volatile, so a thread that passes the unlocked check sees a fully
        // constructed object.
        if (instance == null) {
            synchronized (AdMobProvider.class) {
                if (instance == null) {
                    instance = new AdMobProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Application context, set on each {@link #initialize2} call.
     */
    public Context appContext;

    /** Whether adapter statuses are logged after initialization. */
    public boolean debugLogging = false;

    /** Whether the AdMob SDK has completed initialization. */
    public volatile boolean initialized = false;

    public final ConsentState consentState = new ConsentState();

    /** Caller-supplied callbacks to fire once initialization is complete. */
    public final ArrayList<InitializationListener> pendingCallbacks = new ArrayList<>();

    /** Time at which initialization was started, in milliseconds. */
    public long initStartTime = 0L;

    /**
     * Handles AdMob initialization completion.
     *
     * <p>Marks the SDK as initialized, optionally logs the adapter statuses, fires all pending
     * callbacks, initializes the MAX SDK consent handling and reports the initialization time.</p>
     */
    private void onInitComplete(String networkName, Context context, InitializationStatus status) {
        // initialized is set before the callbacks run, so a listener that checks isInitialized()
        // sees true.
        initialized = true;
        Log.i("OxAdSdk", getSdkVersion() + " (" + networkName + ") initialization completed.");
        if (debugLogging) {
            Map<String, AdapterStatus> statusMap = status.getAdapterStatusMap();
            for (String adapterClass : statusMap.keySet()) {
                AdapterStatus adapterStatus = statusMap.get(adapterClass);
                if (adapterStatus != null) {
                    Log.d("OxAdSdk", String.format("Adapter name: %s, Description: %s, Latency: %d, Sate: %s",
                            adapterClass, adapterStatus.getDescription(), adapterStatus.getLatency(),
                            adapterStatus.getInitializationState()));
                }
            }
        }
        for (InitializationListener callback : pendingCallbacks) {
            if (callback != null) callback.onInitializationComplete();
        }
        // Callbacks are cleared after firing so that each one fires only once.
        pendingCallbacks.clear();
        ConsentManager.INSTANCE.initMaxSdk(context);
        // The elapsed time is measured from the initStartTime set in initialize2.
        AdEventReporter.reportSdkInit(context, System.currentTimeMillis() - initStartTime,
                DeviceInfo.isWebViewInstalled(context));
    }

    /**
     * Sets whether audio output from ad SDKs should be muted.
     *
     * @param muted {@code true} to mute all ad audio; {@code false} to restore audio.
     */
    @Override
    public void setMuted2(Context context, boolean muted) {
        try {
            // Any Throwable from the Google SDK is logged and never propagated.
            MobileAds.setAppMuted(muted);
        } catch (Throwable e) {
            AdLog.w("Admob setMute error : " + e.getMessage());
        }
    }

    /**
     * Sets the user identifier.
     *
     * @param userId User identifier string.
     */
    @Override
    public void setUserIdentifier2(Context c, String userId) {
        SdkInfo.reportAdEvent(this, c, userId);
    }

    /**
     * Returns whether the SDK has completed initialization.
     *
     * @return {@code true} when the SDK is ready to load ads.
     */
    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Opens the AdMob ad inspector.
     *
     * @param a Activity context.
     */
    @Override
    public void showMediationDebugger2(Activity a) {
        MobileAds.openAdInspector(a, (adInspectorError) -> {
        });
    }

    /**
     * Passes the user's consent to the AppLovin privacy settings.
     *
     * @param b {@code true} if the user has granted consent; {@code false} otherwise.
     */
    @Override
    public void setHasUserConsent(boolean b, Context appContext) {
        // Consent goes to the AppLovin privacy settings; the appContext argument is not used.
        AppLovinPrivacySettings.setHasUserConsent(b);
    }

    /**
     * Returns the version string of the underlying network SDK.
     *
     * @return Version string.
     */
    @Override
    public String getSdkVersion() {
        return SdkInfo.getSdkVersion(this);
    }

    /**
     * Initializes the AdMob SDK and registers an SDK readiness listener.
     *
     * <p>If the SDK is already initialized, the listener is called at once. Otherwise it is
     * notified when initialization completes.</p>
     *
     * @param c       Any context (application context is extracted).
     * @param listener Callback to be notified on init complete; may be {@code null}.
     */
    @Override
    public void initialize2(Context c, InitializationListener listener) {

        // appContext is replaced on every call, even when the SDK is already initialized.
        this.appContext = c.getApplicationContext();
        if (isInitialized()) {
            if (listener != null) listener.onInitializationComplete();
            return;
        }
        Log.i("OxAdSdk", getSdkVersion() + " (AdMob) is initializing...");
        initStartTime = System.currentTimeMillis();
        this.initialized = false;
        if (listener != null) {
            pendingCallbacks.add(listener);
        }

        // Fast path: if the Google Mobile Ads SDK already reports READY, listeners fire at once
        // without MobileAds.initialize and without the timing report. Any exception here falls
        // through to a normal initialize.
        try {
            InitializationStatus initializationStatus = MobileAds.getInitializationStatus();
            if (initializationStatus != null) {
                AdapterStatus adapterStatus = initializationStatus.getAdapterStatusMap().get("com.google.android.gms.ads.MobileAds");
                AdapterStatus.State status = adapterStatus != null ? adapterStatus.getInitializationState() : null;
                if (AdapterStatus.State.READY == status) {
                    this.initialized = true;
                    Log.i("OxAdSdk", getSdkVersion() + " (AdMob) initialization completed.");
                    for (InitializationListener callback : pendingCallbacks) {
                        if (callback != null) callback.onInitializationComplete();
                    }
                    pendingCallbacks.clear();
                    ConsentManager.INSTANCE.initMaxSdk(c);
                    return;
                }
            }
        } catch (Exception e) {
            // Ignore and continue with initialization
        }

        // The completion receives the caller's context c, not appContext.
        MobileAds.initialize(c, initStatus -> onInitComplete("AdMob", c, initStatus));
    }

    /**
     * Passes a level value to {@link SdkInfo#reportAdStatus}.
     *
     * @param c     Any context.
     * @param level Level value.
     */
    @Override
    public void handleMemoryLevel(Context c, int level) {
        SdkInfo.reportAdStatus(this, c, level);
    }

}
