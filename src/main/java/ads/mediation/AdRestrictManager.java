/*
 * Loads ad restriction rules from locally stored JSON or from the remote config key Ox_Restrict,
 * parses them with Gson into a BaseModel, and passes that model to AdRestrictRules.apply.
 * loadLocalRestrict reads from SdkPreferenceStore. loadFirebaseRestrict applies the remote JSON,
 * then saves it if SdkCore reports it is initialized, and otherwise keeps it in
 * pendingRestrictJson. Both isRestricted checks log the device profile captured at construction
 * together with the current minimum free memory, then return false.
 */
package ads.mediation;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import app.config.DeviceInfo;
import ads.config.AdConfig;
import app.sdk.SdkCore;

public class AdRestrictManager {
    public static AdRestrictManager instance;
    /**
     * Set after every local load, even when nothing is stored, but after a remote load only when
     * the remote JSON is non-empty.
     */
    public boolean initialized;
    public final String deviceModel;
    public final String cpuCount;
    public final String systemVersion;
    public String pendingRestrictJson;
    
    /**
     * Device model, CPU count (as text) and OS version are read once here and reused in every log
     * line of the restriction checks.
     */
    public AdRestrictManager() {
        this.deviceModel = DeviceInfo.getDeviceModel();
        this.cpuCount = String.valueOf(DeviceInfo.getCpuCount());
        this.systemVersion = DeviceInfo.getOsVersion();
    }
    
    /**
     * Synchronized on the class, so concurrent first calls create a single instance.
     */
    public static synchronized AdRestrictManager getInstance() {
        if (instance == null) {
            instance = new AdRestrictManager();
        }
        return instance;
    }
    
    /**
     * init(context) runs first so the store has a context before getAdRestrict reads from it.
     */
    public void loadLocalRestrict(Context context) {
        // 初始化本地数据存储
        SdkPreferenceStore.getInstance().init(context);
        
        // 读取本地限制
        String restrictJson = SdkPreferenceStore.getInstance().getAdRestrict();
        AdLog.d2("AdRestrict Local : " + restrictJson);
        initialized = true;
        
        if (TextUtils.isEmpty(restrictJson)) {
            return;
        }
        
        // Parse errors are logged and swallowed inside, so a corrupt stored value leaves
        // initialized true with no rules applied.
        applyRestrictJson(restrictJson);
    }

    public boolean isRestrictedForLoad(final String adFormat) {
        // 获取最小可用内存
        long minAvailableMemory = DeviceInfo.getMinAvailableMemory();

        boolean isRestricted = false;
        
        AdLog.d2("AdRestrict Load adFormat : " + adFormat + ", deviceModel : " + deviceModel + ", CPU Count " + cpuCount + ", systemVersion : " + systemVersion + ", Memory : " + minAvailableMemory);
        
        AdLog.d2("AdRestrict Load : " + isRestricted);
        
        return isRestricted;
    }
    
    public void loadFirebaseRestrict() {
        String restrictJson = AdConfig.getString("Ox_Restrict", "");
        
        AdLog.d2("AdRestrict Firebase : " + restrictJson);
        
       // An empty remote value returns early without touching initialized or the stored copy, so a
       // rule set saved earlier stays in place.
       if (TextUtils.isEmpty(restrictJson)) {
            return;
        }
        
        applyRestrictJson(restrictJson);
        
        // 如果 SdkCore 已经初始化，则直接保存到本地
        if (SdkCore.getInstance().isInitialized()) {
            // The store is given SdkCore's context before writing, so the write does not depend on
            // loadLocalRestrict having run first.
            SdkPreferenceStore.getInstance().init(SdkCore.getInstance().getContext());
            SdkPreferenceStore.getInstance().setAdRestrict(restrictJson);
        } else {
            // 如果 SdkCore 未初始化，则暂存到 pendingRestrictJson 中
            pendingRestrictJson = restrictJson;
        }
        
        initialized = true;
    }

    public boolean isRestrictedForShow(final String adFormat) {
        // 获取最小可用内存
        long minAvailableMemory = DeviceInfo.getMinAvailableMemory();

        boolean isRestricted = false;

        AdLog.d2("AdRestrict Show adFormat : " + adFormat + ", deviceModel : " + deviceModel + ", CPU Count " + cpuCount + ", systemVersion : " + systemVersion + ", Memory : " + minAvailableMemory);
        
        AdLog.d2("AdRestrict Show : " + isRestricted);
        
        return isRestricted;
    }
    
    // 解析JSON字符串并应用限制
    public final void applyRestrictJson(String adFormat) {
        try {
            Gson gson = new Gson();
            // The argument is the whole restriction JSON. Any Gson or rule-application failure,
            // including a malformed string, ends in the catch with only the message logged.
            BaseModel baseModels = gson.fromJson(adFormat, BaseModel.class);
            AdRestrictRules.apply(baseModels);
        } catch (Throwable e) {
            AdLog.d2(e.getMessage());
        }
    }
}
