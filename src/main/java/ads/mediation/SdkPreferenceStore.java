/*
 * Keeps the game level and an ad restriction string in memory and mirrors them into one private
 * shared-preferences file through a lazily created singleton. init must run first: until
 * preferences is set, the setters change neither the memory value nor the file.
 */
package ads.mediation;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SdkPreferenceStore {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance.
     */
    public static volatile SdkPreferenceStore mInstance;
    public String adRestrict;
    public int gameLevel = 0;
    public boolean initialized;
    public SharedPreferences preferences;

    public static SdkPreferenceStore getInstance() {
        if (mInstance == null) {
            synchronized (SdkPreferenceStore.class) {
                if (mInstance == null) {
                    mInstance = new SdkPreferenceStore();
                }
            }
        }
        return mInstance;
    }

    /**
     * Only the first call opens the file and loads the game level and the stored restriction;
     * contexts passed on later calls are ignored.
     */
    public void init(Context context) {
        if (!this.initialized) {
            this.preferences = context.getSharedPreferences("PrilaRen_common_key_values", 0);
            loadGameLevel();
            this.adRestrict = this.preferences.getString("ad_restrict", null);
            this.initialized = true;
        }
    }

    public String getAdRestrict() {
        return this.adRestrict;
    }

    public void setAdRestrict(String str) {
        // Empty strings and the current value are ignored, so only real changes are written.
        if (!TextUtils.isEmpty(str) && !str.equals(this.adRestrict)) {
            SharedPreferences sharedPreferences = this.preferences;
            if (sharedPreferences != null) {
                this.adRestrict = str;
                sharedPreferences.edit().putString("ad_restrict", str).apply();
            }
        }
    }

    public int getGameLevel() {
        return this.gameLevel;
    }

    public void setGameLevel(int i) {
        if (this.gameLevel != i) {
            SharedPreferences sharedPreferences = this.preferences;
            if (sharedPreferences != null) {
                this.gameLevel = i;
                sharedPreferences.edit().putInt("game_level", i).apply();
            }
        }
    }

    public final void loadGameLevel() {
        // Needs preferences to be set, which is why init calls it only after opening the file; a
        // missing entry reads as 0.
        this.gameLevel = this.preferences.getInt("game_level", 0);
    }
}
