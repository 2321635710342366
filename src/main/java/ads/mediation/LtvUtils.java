/*
 * Keeps a running total of ad revenue in private SharedPreferences, which getStoredLtv reads back.
 * accumulateLtv pushes a formatted value to KeywordManager only when the displayed string changes.
 * formatLtv shows one decimal below 20 and whole numbers from 20 up.
 */
package ads.mediation;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.KeywordManager;
import app.sdk.SdkCore;

import java.util.Locale;

public abstract class LtvUtils { // 생애가치 액수

    public static void accumulateLtv(double revenue) { // LTV 계산하는 함수

        if (revenue <= 0) {
            return; // 수익이 0 이하이면 계산할 필요 없음
        }

        Context context = SdkCore.getInstance().getContext();
        if (context!=null) {
            SharedPreferences prefs = context.getSharedPreferences("PrilaRen_ad_ltv", Context.MODE_PRIVATE);
            // The total is stored as a float, so it keeps only about seven significant digits even
            // though the arithmetic is done in double.
            double previousLtv = prefs.getFloat("pref_key_ad_ltv", 0f);
            double ltv = previousLtv + revenue;
            prefs.edit().putFloat("pref_key_ad_ltv", (float)ltv).apply();

            AdLog.i2("LTV => " + ltv);

            String previousString = formatLtv(previousLtv);
            String currentString = formatLtv(ltv);
            // An update is sent only when the visible value changes: 1.23 to 1.27 both format as
            // "1.2" and send nothing, while 1.27 to 1.31 sends "1.3".
            if (!previousString.equals(currentString)) {
                KeywordManager kwm = KeywordManager.getInstance();
                kwm.setLtAdValue(currentString); // KeywordManager에 변경 포인트 반영
            }
        }

    }

    public static double getStoredLtv() {

        Context context = SdkCore.getInstance().getContext();
        if (context==null) {
            // Returning -1 keeps a missing context apart from a stored total of 0.
            return -1;
        }
        SharedPreferences prefs = context.getSharedPreferences("PrilaRen_ad_ltv", Context.MODE_PRIVATE);
        return prefs.getFloat("pref_key_ad_ltv", 0f);

    }

    public static String formatLtv(double ltv) {

        String returnValue = String.valueOf((int)ltv);
        if (ltv < 20f) {
            // 20 미만은 소수점 한 자리까지 표시
            int ltvDecimal = (int)(ltv * 10f) % 10;
            returnValue = String.format(Locale.getDefault(), "%d.%d", (int)ltv, ltvDecimal);
        }

        return returnValue;
    }

}
