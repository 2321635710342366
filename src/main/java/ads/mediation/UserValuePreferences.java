/*
 * Keeps user-value settings for ads in a lazily created singleton backed by the private
 * SharedPreferences file "ox_user_value_key_values". initialize opens the file once, loads every
 * stored field, then records the first-init time. The string setters write once: each stores and
 * persists a value only while the field is empty and the new value is non-empty. Every setter does
 * nothing before initialize. Integer reads check intOverrides first, then an in-memory cache, then
 * the preferences.
 */
package ads.mediation;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class UserValuePreferences {
    public static volatile UserValuePreferences instance;

    public final Map<String, String> stringOverrides = new java.util.HashMap<>();
    public final Map<String, Integer> intOverrides = new java.util.HashMap<>();
    /**
     * Holds ints already read from preferences; a cached key is never read from the file again.
     */
    public final Map<String, Integer> intCache = new java.util.HashMap<>();
    public String order;
    public String orderVersion;
    public String function;
    public float uvFactor = 1.0f;
    public long firstInitTime;
    public String duration;
    public String quantity;
    public String summary;
    public SharedPreferences prefs;
    public boolean initialized;


    public static UserValuePreferences getInstance() {
        if (instance == null) {
            synchronized (UserValuePreferences.class) {
                if (instance == null) {
                    instance = new UserValuePreferences();
                }
            }
        }
        return instance;
    }

    /**
     * A missing key reads as 0 and is cached, so later calls for that key return the cached value.
     */
    public int loadIntFromPrefs(String key) {
        if (intCache.containsKey(key)) {
            Integer overrideValue = intCache.get(key);
            return overrideValue != null ? overrideValue : 0;
        }
        int value = prefs.getInt(key, 0);
        intCache.put(key, value);
        return value;
    }

    public String getDuration() {
        return duration;
    }

    public void setUvFactor(float uvFactor) {
        // A factor of zero is rejected. Before initialize the call is ignored and the default 1.0
        // stays.
        if (prefs == null || uvFactor == 0) {
            return;
        }
        this.uvFactor = uvFactor;
        prefs.edit().putFloat("uv_factor", uvFactor).apply();
    }

    /**
     * Keeps the earliest time: only a zero field is replaced, so a time loaded from preferences
     * survives later calls.
     */
    public void setFirstInitTime(long firstInitTime) {
        if (this.firstInitTime == firstInitTime)
            return;
        if (prefs == null)
            return;
        if (this.firstInitTime == 0) {
            this.firstInitTime = firstInitTime;
            prefs.edit().putLong("first_init", firstInitTime).apply();
        }
    }

    /**
     * Synchronized and guarded by initialized, so repeated calls keep the first preferences and
     * loaded values.
     */
    public synchronized void initialize(Context context) {
        AdLog.dTagged("OxUserValueManager", "OxUserValuePreferenceManager initialize");

        if (initialized) {
            return;
        }

        // Loading must come before setFirstInitTime. With the field still 0, the current time
        // would overwrite the stored first-init time.
        this.prefs = context.getSharedPreferences("ox_user_value_key_values", Context.MODE_PRIVATE);
        // 从SharedPreferences加载数据
        loadFromPrefs();
        // 记录初始化时刻
        setFirstInitTime(System.currentTimeMillis());

        this.initialized = true;
    }

    /**
     * Requires initialize to have run, since prefs is null until then.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * An override wins over the stored value, and a null override reads as 0.
     */
    public int getInt(String key) {
        if (intOverrides.containsKey(key)) {
            Integer overrideValue = intOverrides.get(key);
            return overrideValue != null ? overrideValue : 0;
        } else {
            return loadIntFromPrefs(key);
        }
    }

    public long getFirstInitTime() {
        return firstInitTime;
    }

    /**
     * The first non-empty duration is kept and persisted; later calls leave it unchanged.
     */
    public void setDuration(String duration) {
        if (prefs == null)
            return;
        if (TextUtils.isEmpty(this.duration)) {
            if (!TextUtils.isEmpty(duration)) {
                this.duration = duration;
                prefs.edit().putString("uv_duration", duration).apply();
            }
        }
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        if (prefs == null)
            return;
        if (TextUtils.isEmpty(this.function)) {
            if (!TextUtils.isEmpty(function)) {
                this.function = function;
                prefs.edit().putString("uv_function", function).apply();
            }
        }
    }

    public String getOrder() {
        return order;
    }

    /**
     * Expects "version:order": "2:abc" stores version "2" and order "abc". Input with no colon or
     * with more than one colon is ignored. Once an order is set, later calls change nothing.
     */
    public void setOrder(String inOrder) {
        if (prefs == null)
            return;
        if (TextUtils.isEmpty(order)) {
            if (!TextUtils.isEmpty(inOrder)) {
                String[] split = inOrder.split(":");
                if (split.length == 2) {
                    this.orderVersion = split[0];
                    this.order = split[1];
                    prefs.edit().putString("uv_order_version", split[0]).apply();
                    prefs.edit().putString("uv_order", split[1]).apply();
                }
            }
        }
    }

    public String getOrderVersion() {
        return orderVersion;
    }

    public void setQuantity(String quantity) {
        if (prefs == null)
            return;
        if (TextUtils.isEmpty(this.quantity)) {
            if (!TextUtils.isEmpty(quantity)) {
                this.quantity = quantity;
                prefs.edit().putString("uv_quantity", quantity).apply();
            }
        }
    }

    /**
     * Absent keys load as empty strings, a factor of 1.0 and a time of 0, which the setters treat
     * as unset.
     */
    public final void loadFromPrefs() {
        this.order = prefs.getString("uv_order", "");
        this.orderVersion = prefs.getString("uv_order_version", "");
        this.function = prefs.getString("uv_function", "");
        this.uvFactor = prefs.getFloat("uv_factor", 1.0f);
        this.firstInitTime = prefs.getLong("first_init", 0);
        this.duration = prefs.getString("uv_duration", "");
        this.quantity = prefs.getString("uv_quantity", "");
        this.summary = prefs.getString("uv_summary", "");
    }

    /**
     * Follows the same write-once rule as the other string setters.
     */
    public void setSummary(String summary) {
        if (prefs == null)
            return;
        if (TextUtils.isEmpty(this.summary)) {
            if (!TextUtils.isEmpty(summary)) {
                this.summary = summary;
                prefs.edit().putString("uv_summary", summary).apply();
            }
        }
    }

}
