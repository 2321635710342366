/*
 * Static helpers that report device and app facts: memory headroom in megabytes, CPU count, model,
 * OS version, package version, manifest metadata, network state and the current process name. The
 * process name is resolved through a fallback chain and cached in a static field.
 * applyWebViewDataDirectorySuffix uses that name to give each non-main process its own WebView
 * data directory. Several methods need a Context, some taken from SdkCore, and return sentinels
 * such as -1, null or Long.MAX_VALUE when it or the queried data is missing.
 */
package app.config;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import ads.mediation.AdLog;

import app.sdk.SdkCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.List;

public abstract class DeviceInfo {
    /**
     * Cache for getCachedProcessName. An empty or null value means the name is not yet resolved,
     * so each call retries until some source yields a non-empty name.
     */
    private static String processName = "";

    public static long getAppAvailableMemory() {
        // Heap headroom is the VM limit minus the heap in use (total minus free), in MB; e.g. max
        // 512, total 200 and free 50 give 512 - 150 = 362.
        long available = (Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / 1024 / 1024;
        AdLog.d2("AppAvailableMemory:" + available + "MB");
        return available;
    }

    public static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        CharSequence applicationLabel = "";
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            if (applicationInfo != null) {
                applicationLabel = packageManager.getApplicationLabel(applicationInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (String) applicationLabel;
    }

    public static long getMinAvailableMemory() {
        // Because getDeviceAvailableMemory returns Long.MAX_VALUE without a context, the minimum
        // then falls back to the heap figure.
        return Math.min(getAppAvailableMemory(), getDeviceAvailableMemory());
    }

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static String getCurrentProcessName() {
        try {
            // ActivityThread is a hidden platform class, so its static currentProcessName is
            // reached by reflection; any failure or a non-String result yields null.
            Method declaredMethod = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader()).getDeclaredMethod("currentProcessName", null);
            declaredMethod.setAccessible(true);
            Object result = declaredMethod.invoke(null, null);
            if (result instanceof String) {
                return (String) result;
            }
        } catch (Throwable unused) {
        }
        return null;
    }

    public static String getProcessName() {
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        return null;
    }

    private static String readProcessCmdline() {
        String cmdline = null;
        try {
            File file = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
                // If the cmdline file is empty, readLine returns null and the exception from trim
                // is caught, leaving the result null.
                cmdline = bufferedReader.readLine().trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cmdline;
    }

    public static long getDeviceAvailableMemory() {
        Context context = SdkCore.getInstance().getContext();
        if (context == null) {
            return Long.MAX_VALUE;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        long available = memoryInfo.availMem / 1048576;
        AdLog.d2("DeviceAvailableMemory:" + available + "MB");
        return available;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static List firstFiveItems(List list) {
        // Returns a subList view rather than a copy, so writes to it reach the original list.
        return list.size() > 5 ? list.subList(0, 5) : list;
    }

    public static int getMetaDataInt(Context context, String str) {
        Object metaData = getMetaData(context, str);
        // Returns -1 when the key is missing or holds something other than an Integer.
        return !(metaData instanceof Integer) ? -1 : ((Integer) metaData).intValue();
    }

    // 1 when an active network is connected, otherwise 0.
    public static int getNetworkStatus(Context context) {
        NetworkInfo activeNetworkInfo;
        if (context == null || (activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo()) == null || !activeNetworkInfo.isConnected()) {
            return 0;
        }
        return 1;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getCachedProcessName() {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        // Sources are tried in order: Application.getProcessName on API 28 and up, then the
        // reflective call, then /proc cmdline. Each result is stored, but a later call reuses it
        // only if it is non-empty.
        String fromApplication = getProcessName();
        processName = fromApplication;
        if (!TextUtils.isEmpty(fromApplication)) {
            return processName;
        }
        String currentProcessName = getCurrentProcessName();
        processName = currentProcessName;
        if (!TextUtils.isEmpty(currentProcessName)) {
            return processName;
        }
        String fromCmdline = readProcessCmdline();
        processName = fromCmdline;
        return fromCmdline;
    }

    public static String getMetaDataString(Context context, String str) {
        Object metaData = getMetaData(context, str);
        if (!(metaData instanceof String)) {
            return null;
        }
        return (String) metaData;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null) {
            return packageInfo.versionCode;
        }
        return -1;
    }

    public static int getVersionNumber(Context context) {
        try {
            // Drops the dots from versionName and parses the rest, e.g. "1.2.3" becomes 123. A
            // null name, a non-numeric remainder such as "12-beta", or an overflow all give -1.
            return Integer.parseInt(getPackageInfo(context).versionName.replace(".", "").toString());
        } catch (Throwable unused) {
            return -1;
        }
    }

    public static void applyWebViewDataDirectorySuffix(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            String cachedProcessName = getCachedProcessName();
            // The main process, whose name equals the package name, keeps the default directory;
            // other processes use their name as a suffix because processes may not share one
            // WebView data directory. This must run before any WebView is created in the process.
            if (context.getPackageName().equals(cachedProcessName)) {
                return;
            }
            WebView.setDataDirectorySuffix(cachedProcessName);
        }
    }

    public static boolean isNetworkConnected(Context context) {
        return getNetworkStatus(context) == 1;
    }

    public static boolean isNumeric(String str) {
        // Accepts an optional minus sign, digits and an optional fractional part, e.g. "-12.5"
        // matches while "1e3" and ".5" do not.
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    public static boolean isWebViewInstalled(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.google.android.webview", 0) != null;
        } catch (PackageManager.NameNotFoundException unused) {
            return false;
        }
    }

    public static Object getMetaData(Context context, String str) {
        if (context == null) {
            return null;
        }
        BaseBundle metaData = context.getApplicationInfo().metaData;
        // First uses the metadata already on the context's ApplicationInfo. When that is absent or
        // lacks the key, the package manager is queried again with flag 128 (GET_META_DATA) so the
        // manifest metadata is loaded.
        if (metaData != null && metaData.get(str) != null) {
            return context.getApplicationInfo().metaData.get(str);
        }
        try {
            BaseBundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData;
            if (bundle == null) {
                return null;
            }
            return bundle.get(str);
        } catch (PackageManager.NameNotFoundException unused) {
            return null;
        }
    }
}
