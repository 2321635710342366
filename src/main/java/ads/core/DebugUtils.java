package ads.core;

import android.content.Context;

/**
 * Debuggable-build detection helper.
 */
public abstract class DebugUtils {

    /** Returns true if FLAG_DEBUGGABLE bit is set on the application info. */
    public static final boolean isDebuggable(Context context) {
        if (context == null) {
            return false;
        }
        // Bit 2 is ApplicationInfo.FLAG_DEBUGGABLE. A null context yields false.
        return (context.getApplicationInfo().flags & 2) != 0;
    }
}
