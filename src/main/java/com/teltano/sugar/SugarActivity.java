/*
 * Hosts the game in an Android activity that links native engine calls to platform services: image
 * picking and gallery saving, vibration, push and notification permission, in-app purchase, remote
 * config and analytics identifiers. Engine-facing methods, many of them static, reach the activity
 * through the static instance and post work to the UI thread. Results go back to the game through
 * Sugar callbacks posted with runOnGameThread or runOnGLThread. Requests that leave the app return
 * by request code: 100 for image pick, 200 for push, 300 for storage permission, 400 for
 * notification permission, and any other code goes to the registered share handlers. onCreate on
 * the task root must run first, since it sets instance, the share helper and the view
 * configuration that the other methods use.
 */
package com.teltano.sugar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.documentfile.provider.DocumentFile;
import androidx.webkit.WebViewCompat;

import com.blockpuzzle.wood.jewel.jigsaw.game.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.utils.Logger;
import com.teltano.ad.BaseAdActivity;
import com.teltano.stats.Stats;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

import appconfig.AppConfig;

import core.AppUtils;
import core.ContextHolder;

import app.billing.IapManager;
import app.sdk.SdkCore;

import push.PushManager;

import sdk.SdkInitializer;

import app.share.ShareHandler;
import app.share.SystemShareHandler;

import tracking.Tracker;

import util.AdUnitTracker;
import util.AppEnv;
import util.RemoteConfigListener;
import util.StreamUtils;

/**
 * Abstract base class. Subclasses supply the channel, the app key and the SDK and event callbacks.
 * This class holds the state that ties each asynchronous request to its later result, such as the
 * pending save arguments and the request-code routing in onActivityResult.
 */
@SuppressLint("Registered")
public abstract class SugarActivity extends BaseAdActivity {

    // only one instance
    public static SugarActivity instance = null;
    /**
     * Caches across all instances whether the device can vibrate: 0 not yet known, 1 has a
     * vibrator, 2 has none. Once the value is 2, the system service is never looked up again.
     */
    private static int vibratorState = 0;
    /**
     * Billing manager, which may be null; every purchase and product method below checks it first
     * and falls back to a neutral value or an immediate callback.
     */
    protected IapManager payment;
    /**
     * Share handlers keyed by resource type; onActivityResult forwards any request code other than
     * 100 and 200 to each of them.
     */
    private final SparseArray handlers = new SparseArray();
    /**
     * Written from a background thread by AdIdTask, and left null when the lookup fails or the
     * user limits ad tracking.
     */
    private String advertisingId;
    private String firebaseId;
    /**
     * Arguments of a gallery save that is waiting on the storage permission prompt; saveImage sets
     * them, and onRequestPermissionsResult uses them for code 300 and then resets them to empty.
     */
    private String pendingSourcePath;
    private String pendingAlbum;
    private String pendingFileName;
    /**
     * System share handler created in onCreate and returned by getAdHelper; it stays null on an
     * instance that is not the task root.
     */
    private ShareHandler helper;
    private RemoteConfigListener listener;
    private PushManager pushManager;
    /**
     * Set in onCreate; while it is null, getTouchSlop falls back to 10.
     */
    private ViewConfiguration viewConfig = null;

    /**
     * Passes a launch that expects a result through the ad click check before starting it; a null
     * intent is ignored, so no result ever comes back for it.
     */
    public static void startActivityForResultChecked(Activity dummyClazz, Intent intent, int requestCode){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "org.coco2dx");
        dummyClazz.startActivityForResult(intent, requestCode);
    }

    /**
     * Plain-launch counterpart of startActivityForResultChecked, used for the notification
     * settings screen and the damaged-install screen.
     */
    public static void startActivityChecked(Context dummyClazz, Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "org.coco2dx");
        dummyClazz.startActivity(intent);
    }

    /**
     * Each touch is reported to the touch detector before normal dispatch, and the superclass
     * result is returned unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DetectTouchUtils.activityOnTouch("org.coco2dx", event);
        return super.dispatchTouchEvent(event);
    }

    // implements by sub classes

    public abstract String getChannelId();

    public abstract String getAppKey();

    public abstract void onSdkReady(int reason);

    public abstract void onSugarEvent(int event, int trackType, String category, String action,
                                      boolean nonInteractive);

    /**
     * Created on first use and reused afterwards, so start, stop and the code 200 result all reach
     * the same push manager.
     */
    private PushManager getPushManager() {
        if (pushManager == null) {
            pushManager = new PushManager(this);
        }

        return pushManager;
    }

    /**
     * Lifetime count of notification permission prompts, kept in the private Sugar preferences
     * file; it reads 0 when never written.
     */
    private int getPushRequestCount() {
        return getPrefs().getInt("push_req_count", 0);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("Sugar", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the device has no vibrator. The first call that gets a service records the
     * answer in vibratorState. If the service itself is null, the state stays 0 and null is
     * returned, so the check runs again on the next call.
     */
    private Vibrator getVibrator() {
        boolean state = vibratorState != 2;
        if (!state) {
            return null;
        }

        final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibratorState == 0) {
            vibratorState = vibrator.hasVibrator() ? 1 : 2;
        }

        state = vibratorState != 2;
        if (!state) {
            return null;
        }

        return vibrator;
    }

    /**
     * Handles the code 100 pick result and reports exactly once, through the finally block. A
     * finished copy reports the new path with 0. A cancel reports an empty path with 1. Any other
     * non-OK code, a null URI, an unresolved document or an empty name reports 0. A non-image name
     * reports an empty path with 1. An undecodable stream reports the target path with 1.
     */
    private void saveImagePicked(int resultCode, Intent data) {
        String pickedPath = "";
        int pickedResult = 1;

        try {
            boolean isOk = resultCode == Activity.RESULT_OK;
            if (!isOk) {
                boolean isCanceled = resultCode == Activity.RESULT_CANCELED;
                if (!isCanceled) {
                    pickedResult = 0;
                }
                return;
            }

            // A cancel comes with no data, so the URI is read only for a chosen image.
            Uri imageUri = data.getData();

            if (imageUri == null) {
                pickedResult = 0;
                return;
            }

            DocumentFile df = DocumentFile.fromSingleUri(Cocos2dxActivity.getContext(), imageUri);
            if (df == null) {
                pickedResult = 0;
                return;
            }

            String name = df.getName();
            boolean isImage = AppUtils.isImageFile(name);
            if (!isImage) {
                // not an image
                return;
            }

            // keep only the last path segment of the display name
            name = new File(name).getName();

            boolean isEmpty = name.isEmpty();
            if (isEmpty) {
                // nothing to copy for an empty name
                pickedResult = 0;
                return;
            }

            // The copy goes to the engine's writable directory under the picked name, and
            // FileOutputStream truncates any file of the same name.
            pickedPath = Cocos2dxHelper.getCocos2dxWritablePath() + '/' + name;
            try (FileOutputStream fileOutputStream = new FileOutputStream(pickedPath)) {

                Bitmap original;
                try (InputStream imageIn = getContentResolver().openInputStream(imageUri)) {
                    original = BitmapFactory.decodeStream(imageIn);
                }
                if (original == null) {
                    // could not decode the image
                    return;
                }

                // compress large images
                if (original.getByteCount() > 1668000) {
                    // Scales the image to fit a 1000 by 1668 box, keeping its aspect ratio.
                    // Example: a 3000x4000 image decoded at 4 bytes per pixel is 48,000,000 bytes,
                    // which is over the limit. ratioX is 0.333 and ratioY is 0.417, so the
                    // smaller, 0.333, wins and the output is 1000x1333.
                    float ratioX = (float) 1000 / original.getWidth();
                    float ratioY = (float) 1668 / original.getHeight();
                    float ratio = Math.min(ratioX, ratioY);
                    Bitmap resized = Bitmap.createScaledBitmap(original, (int) (original.getWidth() * ratio), (int) (original.getHeight() * ratio), false);
                    // The scaled bitmap is written as JPEG at quality 80, whatever extension the
                    // picked name has.
                    resized.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                } else {
                    // copy directly
                    StreamUtils.copy(getContentResolver().openInputStream(imageUri), fileOutputStream);
                }
            }

            // Reached only when the compressed write or the direct copy returned without an
            // exception.
            pickedResult = 0;
        } catch (Exception e) {
            // Any failure, including an OK result that carries no intent, clears the path and
            // reports 1.
            e.printStackTrace();
            pickedPath = "";
            pickedResult = 1;
        } finally {
            notifyImagePicked(pickedPath, pickedResult);
        }
    }

    /**
     * Compares the token with the one last stored under firebase_token in the default preferences.
     * Nothing stored reads as empty, so any non-empty token counts as changed. This method only
     * reads; fetchFirebaseToken writes the new value.
     */
    private boolean checkTokenChanged(String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        final String oldToken = prefs.getString("firebase_token", "");
        final boolean tokenChanged = !oldToken.equals(token);
        logDebug(((tokenChanged) ? "new token" : "token not changed") + "(oldToken:" + oldToken + ")");
        return tokenChanged;
    }

    // debug output is disabled
    private static void logDebug(String message) {
    }

    /**
     * Returns false for a null or empty page, so handleIntent goes on to the intent's data URI.
     * Otherwise the value is trimmed, and unless it starts with http it is added to the end of the
     * fixed push prefix. So promo becomes the prefix followed by promo, while any value beginning
     * with http passes through unchanged.
     */
    private boolean handlePageLink(String page) {
        if (TextUtils.isEmpty(page)) {
            return false;
        }

        page = page.trim();
        final String PREFIX = "https://push.app.example/";
        if (!page.startsWith("http")) {
            page = PREFIX + page;
        }
        openUrl(page);
        return true;
    }

    /**
     * Stores the id on the activity and tags crash reports with it. When a tracker is given, the
     * id is also set as its user property. Finally the analytics id report is handed to the GL
     * thread.
     */
    public static void bindFirebaseId(SugarActivity activity, Tracker tracker, String id) {
        activity.firebaseId = id;
        FirebaseCrashlytics.getInstance().setUserId(activity.firebaseId);
        if (tracker != null) {
            tracker.setUserProperty("fir_instance_id", activity.firebaseId, 1);
        }

        activity.runOnGLThread(Sugar::trackFirebaseAnalyticsId);
    }

    /**
     * Counts a notification open only when the intent carries a taskId extra; sTaskId is copied as
     * it is and may be null.
     */
    private void handleNotificationIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        boolean valid = intent.hasExtra("taskId");
        if (!valid) {
            return;
        }

        Bundle notifyParams = new Bundle();
        notifyParams.putString("taskId", intent.getStringExtra("taskId"));
        notifyParams.putString("sTaskId", intent.getStringExtra("sTaskId"));
        Stats.onEvent("Notification_click", notifyParams);
    }


    /**
     * Uses the static instance, so it needs onCreate to have set it. Code 300 is answered in
     * onRequestPermissionsResult, which finishes the pending save.
     */
    public static void requestStoragePermission() {
        instance.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
    }

    /**
     * Gallery save before Android Q. It writes fileName into the album folder inside the public
     * Pictures directory, creating the folders and the file when needed, then asks the media
     * scanner to index the file. It reports 0 when done and 3 on any IOException. Both the
     * broadcast and the report go through the static instance rather than the context argument.
     */
    public static void copyImageToGallery(Context context, String sourcePath, String album, String fileName) {
        int pickedResult = 0;
        try {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + File.separator + album), fileName);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            FileInputStream fileInputStream = new FileInputStream(sourcePath);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            StreamUtils.copy(fileInputStream, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            instance.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            pickedResult = 3;
        }

        instance.notifyImageSaved(pickedResult);
    }

    // increase counter to avoid asking too often
    private void incrementPushRequestCount() {
        // Stores the current count plus one; apply writes it to disk asynchronously.
        getPrefs().edit().putInt("push_req_count", getPushRequestCount() + 1).apply();
    }

    /**
     * A page extra takes priority and ends the handling. Only without one is the tracker
     * initialised and the data URI opened. An intent with neither value does nothing beyond that
     * initialisation.
     */
    protected void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        boolean handled = handlePageLink(intent.getStringExtra("page"));
        if (handled) {
            return;
        }

        initTracker();

        final String url = intent.getDataString();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        openUrl(url);
    }

    /**
     * Entry point for gallery saves; it is ignored until an instance exists. From Android Q it
     * uses scoped storage, which needs no permission. Before Q it copies at once when the storage
     * permission is held; otherwise it stores the arguments and prompts, and the save finishes in
     * onRequestPermissionsResult. Only one save can wait at a time: a second call before the
     * answer overwrites the pending fields.
     */
    public static void saveImage(String sourcePath, String album, String fileName) {
        if (instance == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveImageScoped(instance, sourcePath, album, fileName);
            return;
        }

        boolean isGrantedStoragePerm = hasStoragePermission();

        if (isGrantedStoragePerm) {
            // if it has permission it can save right away
            copyImageToGallery(instance, sourcePath, album, fileName);
            return;
        }

        instance.pendingSourcePath = sourcePath;
        instance.pendingAlbum = album;
        instance.pendingFileName = fileName;
        requestStoragePermission();
    }

    /**
     * Saves through MediaStore. The row is inserted with IS_PENDING set to 1, so other apps do not
     * see a half-written image, and with an expiry one day ahead, which lets the system remove an
     * abandoned pending row. Date columns hold seconds, so a now of 5,500 ms stores 5. The MIME
     * type is always image/jpeg.
     */
    public static void saveImageScoped(Context context, String sourcePath, String album, String fileName) {
        int pickedResult = 0;
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + album);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, now / 1000);
        values.put(MediaStore.Images.Media.DATE_EXPIRES, (now + DateUtils.DAY_IN_MILLIS) / 1000);
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri imageUri = null;
        ContentResolver resolver = context.getContentResolver();
        try {
            imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            FileInputStream in = new FileInputStream(sourcePath);
            OutputStream out = resolver.openOutputStream(imageUri);
            StreamUtils.copy(in, out);

            // After the copy, the pending flag is cleared and the expiry removed, which publishes
            // the image permanently.
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            values.putNull(MediaStore.Images.Media.DATE_EXPIRES);
            resolver.update(imageUri, values, null, null);
        } catch (IOException e) {
            // On an IOException, the inserted row is deleted only from Android R, where this
            // two-argument delete exists, and 3 is reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                resolver.delete(imageUri,  null);
            }
            pickedResult = 3;
        }

        // Reports through the static instance, not the context argument.
        instance.notifyImageSaved(pickedResult);
    }

    /**
     * Tags crash reports with the current WebView provider, using none and 0.0 when no provider
     * package is found. An IllegalStateException from crash reporting that is not yet set up is
     * logged and ignored.
     */
    private void reportWebViewInfo() {
        // retrieve WebView version and report
        final String NA = "none";
        PackageInfo webviewPkgInfo = WebViewCompat.getCurrentWebViewPackage(this);

        final String pkgName = webviewPkgInfo != null ? webviewPkgInfo.packageName : NA;
        final String pkgVersion = webviewPkgInfo != null ? webviewPkgInfo.versionName : "0.0";

        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("webview_package", pkgName);
            crashlytics.setCustomKey("webview_version", pkgVersion);
        } catch (IllegalStateException e) {
            // not initialized
            Log.d("SugarActivity", e.getMessage());
        }
    }

    /**
     * Reads the advertising id off the main thread, because the client lookup blocks; the activity
     * is passed as the only parameter. The id is kept only when ad tracking is not limited. Any
     * failure just logs and leaves advertisingId null.
     */
    private static class AdIdTask extends AsyncTask<SugarActivity, Void, Void> {
        @Override
        protected Void doInBackground(SugarActivity... objects) {
            final String GOOGLE_AD_ID_TAG = "GoogleAdId";
            try {
                final SugarActivity activity = objects[0];
                final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                if (!adInfo.isLimitAdTrackingEnabled()) {
                    activity.advertisingId = adInfo.getId();
                }
            } catch (Exception e) {
                Log.d(GOOGLE_AD_ID_TAG, "Failed to get ad id:" + e.getMessage());
            }

            return null;
        }
    }

    /*
     * onCreate => onResume => onWindowFocusChanged
     * onPause or onStop => onDestroy
     */

    public static boolean hasStoragePermission() {
        // Always true from Android Q, where saves go through MediaStore. Earlier versions read the
        // runtime permission through the static instance, which must be set.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                (instance.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Pick results are posted to the game thread instead of being called from the UI thread.
     */
    private void notifyImagePicked(String path, int pickResult) {
        // notify outside activity
        runOnGameThread(() -> Sugar.onImagePicked(path, pickResult));
    }

    private void notifyImageSaved(int saveResult) {
        // notify outside activity
        runOnGameThread(() -> Sugar.onImageSaved(saveResult));
    }

    public String getDeviceInfo() {
        return AppEnv.getDeviceInfo();
    }

    /**
     * start and stop both act on the same lazily created push manager.
     */
    public void startPush() {
        getPushManager().start();
    }

    /**
     * Formats the label, the version name and the version code, for example Label 1.2.3(45).
     * Returns empty when the package lookup fails.
     */
    public String getAppVersionInfo() {
        String versionHint = "";

        try {
            PackageManager pm = getPackageManager();
            String packageName = getPackageName();
            PackageItemInfo appInfo = pm.getApplicationInfo(packageName, 0);
            PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);

            versionHint = String.format("%s %s(%d)", appInfo.loadLabel(pm), pkgInfo.versionName, pkgInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionHint;
    }

    public void stopPush() {
        getPushManager().stop();
    }

    /**
     * Does nothing unless a Firebase app id is configured. On success, the token is stored and
     * reported only when it is non-empty and differs from the stored one. The tracker init and the
     * token-ready signal run on every success. A failure only logs, so the token-ready signal is
     * not sent.
     */
    public void fetchFirebaseToken() {
        if (!isFirebaseEnabled()) {
            return;
        }

        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    logDebug("retrieve token successful : " + token);

                    if (!TextUtils.isEmpty(token) && checkTokenChanged(token)) {
                        AppEnv.setPushToken(token);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("firebase_token", token);
                        edit.apply();

                        runOnGLThread(() -> Sugar.trackFirebaseToken(token));
                    }
                    initTracker();
                    ContextHolder.getInstance().onTokenReady();
                })
                .addOnFailureListener(e -> {
                    logDebug("FirebaseMessaging token failed: " + e.getMessage());
                });
    }

    /**
     * Localized strings come from the billing manager; null while no manager exists.
     */
    public String getLocalizedString(String key) {
        if (payment == null) {
            return null;
        }

        return payment.getLocalizedString(key);
    }

    /**
     * From Android O, a fixed 250 ms pulse at amplitude 40 on the 1 to 255 scale. Older devices
     * get the same length at the default strength.
     */
    public void vibrateShort() {
        final Vibrator vibrator = getVibrator();
        if (vibrator == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(250, 40));
        } else {
            vibrator.vibrate(250);
        }
    }

    public ShareHandler getAdHelper() {
        return helper;
    }

    /**
     * The amplitude must be 1 to 255 or the default constant, and the length positive. Otherwise
     * VibrationEffect throws, and the exception is logged. Before Android O the amplitude is
     * dropped.
     */
    public void vibrateOneShot(long milliseconds, int amplitude) {
        try {
            final Vibrator vibrator = getVibrator();
            if (vibrator == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
            } else {
                vibrator.vibrate(milliseconds);
            }
        } catch (Exception e) {
            Log.d("VibrationEffect", "Failed to create one shot:" + e.getMessage());
        }
    }

    public String getFirebaseId() {
        return firebaseId;
    }

    /**
     * Predefined effect ids need Android Q; before Q any effect becomes a plain 250 ms vibration.
     */
    public void vibratePredefined(int effect) {
        try {
            final Vibrator vibrator = getVibrator();
            if (vibrator == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                vibrator.vibrate(VibrationEffect.createPredefined(effect));
            } else {
                vibrator.vibrate(250);
            }
        } catch (Exception e) {
            Log.d("VibrationEffect", "Failed to create predefined:" + e.getMessage());
        }
    }

    /**
     * Free bytes on the shared external storage volume, as StatFs sees them at its root path.
     */
    long getAvailableStorage() {
        File internalFileDir = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(internalFileDir.getAbsolutePath());
        return statFs.getAvailableBytes();
    }

    /**
     * repeat is the index in timings where the pattern loops, or -1 to play once. An index out of
     * range throws, and the exception is logged.
     */
    public void vibrateWaveform(long[] timings, int repeat) {
        try {
            final Vibrator vibrator = getVibrator();
            if (vibrator == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(timings, repeat));
            } else {
                vibrator.vibrate(timings, repeat);
            }
        } catch (Exception e) {
            Log.d("VibrationEffect", "Failed to create waveform:" + e.getMessage());
        }
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    /**
     * timings and amplitudes must have the same length. Before Android O the amplitudes are
     * dropped and only the timings play.
     */
    public void vibrateWaveformAmplitude(long[] timings, int[] amplitudes, int repeat) {
        try {
            final Vibrator vibrator = getVibrator();
            if (vibrator == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, repeat));
            } else {
                vibrator.vibrate(timings, repeat);
            }
        } catch (Exception e) {
            Log.d("VibrationEffect", "Failed to create waveform:" + e.getMessage());
        }
    }

    public String getSubclassName() {
        // null by default; subclasses may override it
        return null;
    }

    /**
     * The system-wide long press timeout in milliseconds, read without viewConfig.
     */
    public int getLongPressTimeout() {
        return ViewConfiguration.getLongPressTimeout();
    }

    /**
     * 0 when no billing manager exists; otherwise whatever the manager reports for the sku.
     */
    public long getPriceAmount(String skuId) {
        if (payment == null) {
            return 0;
        }

        return payment.getPriceAmount(skuId);
    }

    public String getProductTitle(String skuId) {
        if (payment == null) {
            return null;
        }

        return payment.getProductTitle(skuId);
    }

    public FrameLayout getRootFrame() {
        return mFrameLayout;
    }

    /**
     * Scaled for display density once viewConfig is set; 10 pixels before onCreate or on an
     * instance that is not the task root.
     */
    public int getTouchSlop() {
        return viewConfig != null ? viewConfig.getScaledTouchSlop() : 10;
    }

    /**
     * Null when no handler is registered for resType.
     */
    public ShareHandler getHandler(int resType) {
        return (ShareHandler) handlers.get(resType);
    }

    /**
     * Initialises the shared context holder and always returns null. onCreate, handleIntent and
     * each token success call it, so it can run more than once per activity.
     */
    Tracker initTracker() {
        ContextHolder.getInstance().init();
        return null;
    }

    /**
     * Sets a one-hour minimum fetch interval and defaults from the given XML resource. It then
     * activates any values fetched earlier so they apply now, and fetches. The complete listener
     * fires on both success and failure, so onRemoteConfigReady runs either way.
     */
    protected void fetchRemoteConfig(final int defaultResId) {
        if (!isFirebaseEnabled()) {
            return;
        }

        final FirebaseRemoteConfig configLoader = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();

        configLoader.setConfigSettingsAsync(configSettings);
        configLoader.setDefaultsAsync(defaultResId);
        configLoader.activate();
        configLoader.fetchAndActivate().addOnCompleteListener(task -> {
            Log.d("SugarActivity", "firebase remote config fetched, initializeAds");
            onRemoteConfigReady();
        });
    }

    /**
     * Firebase features are on only when the app config holds a non-empty app id.
     */
    protected boolean isFirebaseEnabled() {
        String firebaseAppId = AppConfig.getFirebaseAppId(this);
        return !firebaseAppId.isEmpty();
    }


    /**
     * From Android 13 the runtime permission is checked.
     */
    public boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }

        // granted by default on older version
        return true;
    }

    /**
     * Each notify method posts its callback to the game thread, so the engine gets results there
     * whatever thread the reply came in on.
     */
    public void notifyFacebookAvatar(final String url) {
        runOnGameThread(() -> Sugar.onFacebookAvatarRsp(url));
    }

    public void notifyFacebookSignIn(final String token, final String id, final String name, final String email) {
        runOnGameThread(() -> Sugar.onFacebookSignInRsp(token, id, name, email));
    }

    public void notifyIapRestore() {
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                Sugar.onIapRestoreFinish();
            }
        });
    }

    public void notifyPayResult(final String orderId, final boolean success, int reason, final String msg) {
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                Sugar.onPayResult(orderId, success, reason, msg);
            }
        });
    }

    public void notifySubscriptionExpired(final String sku, final boolean expired) {
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                Sugar.setSubscriptionExpired(sku, expired);
            }
        });
    }

    /**
     * Runs after each remote config fetch attempt. It resets the SDK core state first, then
     * informs the single registered listener if there is one, and then the game.
     */
    protected void onRemoteConfigReady() {
        // The ad SDK takes the fetched values (user-value periods, restrictions).
        SdkCore.getInstance().resetState();
        if (listener != null) {
            listener.onFetched();
        }
        runOnGameThread(Sugar::onFirebaseRemoteConfigFetched);
    }

    /**
     * Opens this app's notification settings from the UI thread. NEW_TASK lets the settings screen
     * start outside this task, and the launch goes through the ad click check.
     */
    public void openNotificationSettings() {
        runOnUiThread(() -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityChecked(SugarActivity.this, intent);
        });
    }


    /**
     * Opens the app details screen for this package. Any exception from the launch, such as no
     * matching screen, is printed and swallowed.
     */
    public void openAppSettings() {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri packageUri = Uri.parse("package:" + SugarActivity.instance.getPackageName());
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                    startActivityLogged(SugarActivity.this, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // starts the activity without ad click detection
            public static void startActivityLogged(Context context, Intent intent) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
                if (intent == null) {
                    return;
                }
                context.startActivity(intent);
            }
        });
    }

    /**
     * Links from notifications and intents are passed to the game's openUrl on the game thread.
     */
    public void openUrl(final String url) {
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                Sugar.openUrl(url);
            }
        });
    }

    /**
     * Without a billing manager, the purchase fails at once with reason -1 and the message
     * payment_invalid. Otherwise the purchase starts on the UI thread.
     */
    public void purchaseProduct(final String sku) {
        if (payment == null) {
            notifyPayResult(sku, false, -1, "payment_invalid");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                payment.purchase(sku);
            }
        });
    }

    /**
     * Plays the long press haptic on the root frame; nothing happens while the frame is null.
     */
    public void performHaptic() {
        final View view = getRootFrame();
        if (view != null) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    /**
     * Starts the system picker for any image type with request code 100, which onActivityResult
     * routes to saveImagePicked.
     */
    public void pickImage() {
        final SugarActivity activity = this;
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResultChecked(activity, intent, 100);
        });
    }

    /**
     * A second handler for the same resType replaces the first.
     */
    public void registerHandler(int resType, ShareHandler share) {
        handlers.put(resType, share);
    }

    /**
     * Routes results by request code: 100 to the image save and 200 to the push manager. Every
     * other code goes to each registered share handler in ascending resType order, so each handler
     * must ignore codes that are not its own.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            saveImagePicked(resultCode, data);
        } else if (requestCode == 200) {
            getPushManager().onActivityResult(data);
        } else {
            int count = handlers.size();
            for (int i = 0; i < count; ++i) {
                int type = handlers.keyAt(i);
                ShareHandler handler = (ShareHandler) handlers.get(type);
                handler.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    /**
     * An instance that is not the task root returns right after super, leaving instance, helper
     * and viewConfig as they were. When the native libraries failed to load, the damaged-install
     * screen replaces this one. instance is set before the rest of the setup, because the static
     * helpers and callbacks reach the activity through it.
     */
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // only the task root sets up the game
        if (!isTaskRoot()) {
            return;
        }

        if (!nativeLibrariesLoaded) {
            startActivityChecked(this, new Intent(this, AppDamageActivity.class));
            finish();
            return;
        }

        instance = this;
        // Motion event splitting on the frame and multi-touch on the GL view are both turned off,
        // so the game receives a single pointer.
        mFrameLayout.setMotionEventSplittingEnabled(false);

        getGLSurfaceView();
        Cocos2dxGLSurfaceView.setMultipleTouchEnabled(false);
        getGLSurfaceView().setKeepScreenOn(true);

        helper = new SystemShareHandler(this);

        viewConfig = ViewConfiguration.get(this);

        // retrieve ad id
        new AdIdTask().execute(this);

        // SDK setup runs before the tracker init and before the Firebase calls below.
        SdkInitializer.initialize(this);
        initTracker();

        if (isFirebaseEnabled()) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            // When the analytics app instance id arrives, it is passed to an AdUnitTracker success
            // listener.
            firebaseAnalytics.getAppInstanceId().addOnSuccessListener(new AdUnitTracker(this, null));
        }

        // Then the WebView tag, the push token, the notification channel and the launch intent's
        // notification click are handled, in that order.
        reportWebViewInfo();
        fetchFirebaseToken();
        createNotificationChannel();
        handleNotificationIntent(getIntent());
    }

    /**
     * Clears the static reference only when it still points to this activity, so an older instance
     * being destroyed does not clear a newer one that took over.
     */
    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * A new intent sent to the running activity is checked only for a notification click; its page
     * extra and data URI are not opened here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNotificationIntent(intent);
    }


    /**
     * Clears the resumed flag held by the base class.
     */
    @Override
    protected void onPause() {
        super.onPause();

        activityResumed = false;
    }

    /**
     * Code 300 ignores grantResults and checks the permission again. A grant copies the pending
     * image and a denial reports 2; either way the pending fields are emptied, so a repeated
     * callback does nothing. Code 400 only records whether notifications were granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 300) {
            if (pendingSourcePath != null &&
                    !pendingSourcePath.isEmpty()) {
                if (hasStoragePermission()) {
                    copyImageToGallery(instance, pendingSourcePath, pendingAlbum, pendingFileName);
                } else {
                    // failed to save image due to permission denied
                    notifyImageSaved(2);
                }

                pendingSourcePath = "";
                pendingAlbum = "";
                pendingFileName = "";
            }
        } else if (requestCode == 400) {
            logDebug("notification granted => " + hasNotificationPermission());
            if (hasNotificationPermission()) {
                Stats.onEvent("Notification_granted");
            } else {
                Stats.onEvent("Notification_rejected");
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Asks for notification permission at most three times over the app's life: counts 0, 1 and 2
     * prompt and then increment, and a count of 3 stops. It also asks nothing when permission is
     * already granted, which covers every version before Android 13, or when the system says a
     * rationale should be shown.
     */
    public void requestNotificationPermission() {
        boolean hasPermission = hasNotificationPermission();
        if (hasPermission) {
            return;
        }

        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            logDebug("shouldShowRequestPermissionRationale => true");
            return;
        }

        int pushReqCount = getPushRequestCount();
        if (pushReqCount < 3) {
            String[] permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
            requestPermissions(permissions, 400);
            incrementPushRequestCount();
            Stats.onEvent("Notification_request");
        }
    }


    /**
     * Without billing, the restore is reported finished at once, so the game is not left waiting.
     */
    public void restorePurchases() {
        if (payment == null) {
            notifyIapRestore();
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                payment.restore();
            }
        });
    }

    /**
     * Consumes the receipt on the UI thread; without billing the receipt is dropped.
     */
    public void sendPaymentReceipt(final String receipt) {
        if (payment == null) {
            return;
        }

        runOnUiThread(() -> payment.consume(receipt));
    }

    /**
     * Creates the channel only on Android O and later, and only once. When a channel with the same
     * id exists, the method returns early, so the name, importance and settings set at creation
     * stay in place.
     */
    protected void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        String channelId = getString(R.string.notification_channel_id);

        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel != null) {
            logDebug("notification channel exists");
            return;
        }

        // The channel is named after the app and set to maximum importance, with a badge and full
        // content shown on the lock screen.
        CharSequence channelName = AppUtils.getAppName(this);
        channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MAX);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Holds a single listener; a later call replaces it, and null removes it.
     */
    public void setListener(RemoteConfigListener listener) {
        this.listener = listener;
    }
}
