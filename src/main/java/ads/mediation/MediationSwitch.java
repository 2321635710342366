/*
 * Reads and writes integer switches in one private shared-preferences file, with the mediation
 * type kept under its own fixed key.
 */
package ads.mediation;

import android.content.Context;
import android.content.SharedPreferences;

import app.sdk.SdkCore;

public abstract class MediationSwitch {
    public static void putSwitchValue(Context context, String str, int i) {
        SharedPreferences.Editor edit = context.getSharedPreferences("PrilaRen_switchMediation", 0).edit();
        edit.putInt(str, i);
        edit.apply();
    }

    public static int getSwitchValue(Context context, String str, int i) {
        return context.getSharedPreferences("PrilaRen_switchMediation", 0).getInt(str, i);
    }

    public static int getMediationType(Context context) {
        // When no mediation type was ever stored, the SdkCore retry count is returned instead.
        return getSwitchValue(context, "mediationTypeKey", SdkCore.getInstance().getRetryCount());
    }

    public static void setMediationType(Context context, int i) {
        putSwitchValue(context, "mediationTypeKey", i);
    }
}
