/*
 * Static helpers over a Context and file names. The main-process check compares
 * Application.getProcessName(), available from API 28, with the package name.
 */
package core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import app.display.DensityUtils;

public class AppUtils {
    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(Application.getProcessName());
    }

    public static int dpToPx(Context context, int dp) {
        return DensityUtils.dpToPx(dp, context);
    }

    public static CharSequence getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.getApplicationLabel(context.getApplicationInfo());
    }

    /** True for a file name with an image extension, e.g. "photo.JPG". */
    public static boolean isImageFile(String name) {
        if (name == null) {
            return false;
        }
        // Root-locale lower-casing keeps the match case-blind on any device locale; a name that is
        // only an extension, such as ".png", also matches.
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        for (String ext : new String[]{".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".heic", ".heif"}) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}
