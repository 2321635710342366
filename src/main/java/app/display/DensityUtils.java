/*
 * Converts dp values to pixels using the display density.
 */
package app.display;

import android.content.Context;

public abstract class DensityUtils {

    public static final int dpToPx(final int dp, final Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The cast truncates, so 3 dp at density 1.5 gives 4.
        return (int)(dp*scale);
    }

}
