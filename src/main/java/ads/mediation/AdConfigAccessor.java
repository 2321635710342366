/*
 * Wraps OxAdConfig.INSTANCE lookups for double, int and String values behind a lazily created
 * singleton that holds no other state. Each getter passes the key and default straight to
 * OxAdConfig. If that call throws anything, including an Error, the throwable is logged through
 * AdLog.e2 and the caller's default is returned. A failing config source therefore never
 * propagates out of these methods.
 */
package ads.mediation;

import com.prilaren.ad.config.OxAdConfig;

public class AdConfigAccessor {
    public static volatile AdConfigAccessor instance;

    // 获取单例实例，采用双重检查锁定模式确保线程安全
    public static AdConfigAccessor getInstance() {
        if (instance == null) {
            synchronized (AdConfigAccessor.class) {
                if (instance == null) {
                    instance = new AdConfigAccessor();
                }
            }
        }
        return instance;
    }

    // 获取double类型的配置值
    public double getDouble(String key, double defaultValue) {
        try {
            return OxAdConfig.INSTANCE.getDouble(key, defaultValue);
        } catch (Throwable e) {
            AdLog.e2("Internal error in OxAdConfig:" + e);
            return defaultValue;
        }
    }

    // 获取int类型的配置值
    public int getInt(String key, int defaultValue) {
        try {
            return OxAdConfig.INSTANCE.getInt(key, defaultValue);
        } catch (Throwable e) {
            AdLog.e2("Internal error in OxAdConfig:" + e);
            return defaultValue;
        }
    }

    // 获取String类型的配置值
    public String getString(String key, String defaultValue) {
        try {
            return OxAdConfig.INSTANCE.getString(key, defaultValue);
        } catch (Throwable e) {
            AdLog.e2("Internal error in OxAdConfig:" + e);
            return defaultValue;
        }
    }
}
