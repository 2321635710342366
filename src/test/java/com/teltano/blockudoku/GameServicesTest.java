/*
 * Robolectric tests that start MainActivity, then call the services the game reaches through
 * SugarActivity.instance and check their effects. The effects are read from Android shadows
 * (alarms, notifications, vibrator, started activities, permission requests), from the calls
 * recorded in Sugar.calls and from log lines under the FirebaseAnalytics tag. resetProcessState
 * clears static state and builds a fresh controller before each test, and start() must run before
 * the game field is used. Two tests vary this: the remote-config test sets a listener on
 * controller.get() before start(), and the damage test calls setup itself with changed activity
 * metadata. finishBackgroundWork waits for background work after every test.
 */
package com.teltano.blockudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.blockpuzzle.wood.jewel.jigsaw.game.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.teltano.sugar.AppDamageActivity;
import com.teltano.sugar.RemoteConfig;
import com.teltano.sugar.Sugar;
import com.teltano.sugar.SugarActivity;
import com.teltano.sugar.AppStartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The services the game calls on SugarActivity.instance after the app start. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
    /**
     * Compared as a plain string with the component class name that a deep link or notification
     * click resolves to.
     */
    private static final String GAME_SCREEN = "com.teltano.blockudoku.MainActivity";
    private ActivityController<MainActivity> controller;
    /**
     * Filled by start() from the static SugarActivity.instance, so it stays null until start() has
     * run.
     */
    private SugarActivity game;

    @After
    public void finishBackgroundWork() throws InterruptedException {
        // Runs the main looper and the io handler twice, so nothing the test left queued runs
        // after Robolectric tears the app down.
        AppStartTest.awaitBackgroundWork();
    }

    @Before
    public void resetProcessState() throws Exception {
        // Static state lives as long as the process; each test starts a new one.
        Sugar.calls.clear();
        FirebaseRemoteConfig.serverValues.clear();
        // vibratorState is a private static int, so only reflection can reset it; without the
        // reset, a value set by an earlier test in the same process would carry into the next.
        Field vibratorState = SugarActivity.class.getDeclaredField("vibratorState");
        vibratorState.setAccessible(true);
        vibratorState.setInt(null, 0);
        // Registered before the activity is built so Firebase is initialised when the activity
        // starts, matching AppStartTest.start.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        controller = Robolectric.buildActivity(MainActivity.class);
    }

    private void start() {
        // setup drives the activity through create, start and resume; the idle after it runs what
        // the start posted to the main looper, so Sugar.calls is complete before any assertion.
        controller.setup();
        idle();
        game = SugarActivity.instance;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long events(String name) {
        // Matches the name followed by a space, so counting "Notification_request" does not also
        // count a longer event name that merely starts with it.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(l -> l.msg.startsWith(name + " ")).count();
    }

    @Test
    public void localNotificationIsScheduledCancelledPostedAndItsClickCounted() {
        start();
        long now = System.currentTimeMillis();
        // The delay is in seconds: 30 * 24 * 3600 is 2,592,000, i.e. 30 days; the last argument
        // decides repetition, as the daily interval on id 2's alarm shows.
        game.onSugarEvent(1, 30 * 24 * 3600, "Come back", "Your puzzle waits", false);
        game.onSugarEvent(2, 3600, "Daily bonus", "A gift is ready", true);
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        // The check below uses 30L because 30 days in milliseconds is 2,592,000,000, above
        // Integer.MAX_VALUE (2,147,483,647); int arithmetic would wrap to a negative time and the
        // check would pass for any alarm.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // A 30-day delay stays in the future.
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> a.triggerAtTime >= now + 30L * 24 * 3600 * 1000));

        // After onSdkReady(1) only id 2's alarm remains, and because it was scheduled with true it
        // repeats every AlarmManager.INTERVAL_DAY.
        game.onSdkReady(1);
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(AlarmManager.INTERVAL_DAY, left.get(0).interval);

        // The alarm fires: the system starts the service with the scheduled intent.
        Intent fired = shadowOf(left.get(0).operation).getSavedIntent();
        // The saved PendingIntent intent is delivered to BlockDokuService as the alarm would; the
        // notification it posts carries the task id 2 as its notification id.
        Robolectric.buildService(BlockDokuService.class, fired).create().startCommand(0, 1);
        Notification posted = shadowOf(game.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals("Daily bonus", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A gift is ready", posted.extras.getString(Notification.EXTRA_TEXT));
        // On Android 8 and later a notification needs an existing channel, so both the channel's
        // presence and its id from the string resource are checked.
        assertNotNull(game.getSystemService(NotificationManager.class).getNotificationChannel(posted.getChannelId()));
        assertEquals(game.getString(R.string.notification_channel_id), posted.getChannelId());

        // The click opens the game screen again, which counts it.
        Intent click = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(GAME_SCREEN, click.getComponent().getClassName());
        // newIntent reaches the running activity's onNewIntent, which logs one Notification_click
        // carrying taskId=2.
        controller.newIntent(click);
        assertEquals(1, events("Notification_click"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("taskId=2")));
    }

    @Test
    public void deepLinkAndPushPageReachTheGame() {
        start();
        // resolveActivity proves the manifest's intent filter routes the custom scheme to
        // MainActivity before the intent is delivered.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("blockudoku://level/7"));
        assertEquals(GAME_SCREEN,
                game.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        controller.newIntent(link);
        // An intent with only a "page" extra is the push-page case; the idle then runs the posted
        // work so both openUrl calls are recorded.
        controller.newIntent(new Intent().putExtra("page", "shop"));
        idle();
        assertTrue(Sugar.calls.contains("openUrl[blockudoku://level/7]"));
        assertTrue(Sugar.calls.contains("openUrl[https://push.app.example/shop]"));
    }

    @Test
    public void vibrationAndHapticsReachTheDevice() {
        start();
        ShadowVibrator vibrator = shadowOf(game.getSystemService(Vibrator.class));
        // vibrateShort vibrates for 250 ms.
        game.vibrateShort();
        assertEquals(250, vibrator.getMilliseconds());
        // 80 ms at amplitude 120, inside the 1 to 255 range that VibrationEffect accepts besides
        // DEFAULT_AMPLITUDE.
        game.vibrateOneShot(80, 120);
        assertEquals(80, vibrator.getMilliseconds());
        // An amplitude out of range is dropped, not thrown at the game.
        game.vibrateOneShot(90, 0);
        assertEquals(80, vibrator.getMilliseconds());
        // Index 3 of the pattern is the second on-segment, 40 ms; repeat -1 plays the pattern
        // once.
        game.vibrateWaveform(new long[]{0, 40, 60, 40}, -1);
        assertEquals(40, vibrator.getPattern()[3]);
        // A repeat index of 1 restarts the pattern from its second entry, and the shadow records
        // that index.
        game.vibrateWaveformAmplitude(new long[]{0, 30, 50}, new int[]{0, 200, 0}, 1);
        assertEquals(1, vibrator.getRepeat());
        // A predefined effect reaches the vibrator as a one-segment pattern.
        game.vibratePredefined(VibrationEffect.EFFECT_HEAVY_CLICK);
        assertEquals(1, vibrator.getPattern().length);
        // The haptic is performed on the root frame view with LONG_PRESS feedback.
        game.performHaptic();
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(game.getRootFrame()).lastHapticFeedbackPerformed());
    }

    @Test
    public void deviceWithoutVibratorIsNeverBuzzed() {
        start();
        ShadowVibrator vibrator = shadowOf(game.getSystemService(Vibrator.class));
        // With no vibrator reported, none of the next three calls may start a vibration.
        vibrator.setHasVibrator(false);
        game.vibrateShort();
        game.vibrateOneShot(80, 120);
        game.vibrateWaveform(new long[]{0, 40}, -1);
        // The vibrator is reported again, yet the test expects vibratePredefined to leave it idle
        // with 0 ms recorded.
        vibrator.setHasVibrator(true);
        game.vibratePredefined(VibrationEffect.EFFECT_CLICK);
        assertFalse(vibrator.isVibrating());
        assertEquals(0, vibrator.getMilliseconds());
    }

    @Test
    public void deviceAndAppInfoForTheGame() throws Exception {
        start();
        // The advertising id arrives on a background thread, so the loop polls up to 250 times 20
        // ms, about 5 seconds, before comparing.
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(game).getId();
        for (int i = 0; i < 250 && game.getAdvertisingId() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(adId, game.getAdvertisingId());
        assertEquals(FirebaseAnalytics.getInstance(game).getAppInstanceId().getResult(), game.getFirebaseId());
        // Getting the Firebase id also tells the game through trackFirebaseAnalyticsId, with an
        // empty argument list.
        assertTrue(Sugar.calls.contains("trackFirebaseAnalyticsId[]"));
        assertEquals("Block Puzzle 1.6.5(1)", game.getAppVersionInfo());
        assertTrue(game.getDeviceInfo().contains(android.os.Build.MODEL));
        assertEquals(ViewConfiguration.getLongPressTimeout(), game.getLongPressTimeout());
        assertEquals(ViewConfiguration.get(game).getScaledTouchSlop(), game.getTouchSlop());
        assertEquals(game.getString(R.string.default_web_client_id), game.getSubclassName());
    }

    @Test
    public void notificationPromptIsShownAtMostThreeTimes() {
        start();
        // The prompt is requested four times but logged only three times; push_req_count in the
        // "Sugar" preferences holds the cap of 3 that stops the fourth.
        for (int i = 0; i < 4; i++) {
            assertFalse(game.hasNotificationPermission());
            game.requestNotificationPermission();
        }
        assertEquals(400, shadowOf(game).getLastRequestedPermission().requestCode);
        assertEquals(3, events("Notification_request"));
        assertEquals(3, game.getSharedPreferences("Sugar", 0).getInt("push_req_count", 0));
        // Granting the permission at the application level makes hasNotificationPermission true;
        // the result callback for code 400 then logs Notification_granted once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(game.hasNotificationPermission());
        game.onRequestPermissionsResult(400, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, events("Notification_granted"));
    }

    @Test
    public void settingsScreensAndStoragePermission() {
        start();
        // The settings screen is started through the main looper, so idle runs first or
        // getNextStartedActivity finds nothing.
        game.openNotificationSettings();
        idle();
        Intent notifications = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(game.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        game.openAppSettings();
        idle();
        Intent details = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + game.getPackageName(), details.getDataString());

        assertTrue(SugarActivity.hasStoragePermission());
        SugarActivity.requestStoragePermission();
        // Storage permission is requested with code 300, the same code ImagePickSaveTest answers.
        assertEquals(300, shadowOf(game).getLastRequestedPermission().requestCode);
    }

    @Test
    public void pushRestartsWithNewTokenOnceNotificationsAreOn() {
        start();
        // The token recorded during the start; get() fails the test if the start recorded none.
        String firstToken = Sugar.calls.stream().filter(c -> c.startsWith("trackFirebaseToken")).findFirst().get();
        game.stopPush();
        shadowOf(game.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // With notifications off, startPush opens the notification settings for a result instead
        // of fetching a token, so the token count stays at 1.
        game.startPush();
        Intent settings = shadowOf(game).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        idle();
        assertEquals(1, Sugar.calls.stream().filter(c -> c.startsWith("trackFirebaseToken")).count());

        shadowOf(game.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        // Returning from settings with notifications on restarts push, which records a second
        // token different from the first.
        shadowOf(game).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        List<String> tokens = Sugar.calls.stream().filter(c -> c.startsWith("trackFirebaseToken")).toList();
        assertEquals(2, tokens.size());
        assertFalse(tokens.get(1).equals(firstToken));
    }

    @Test
    public void remoteConfigFetchAtStartReachesListenerAndGame() {
        // Put before start() because the fetch runs during the app start.
        FirebaseRemoteConfig.serverValues.put("high_anr_devices", "Pixel 3,Moto G");
        AtomicInteger fetched = new AtomicInteger();
        // The listener is set on the not-yet-created activity so it is in place when the start
        // fetches.
        controller.get().setListener(fetched::incrementAndGet);
        start();
        assertTrue(fetched.get() > 0);
        assertTrue(Sugar.calls.contains("onFirebaseRemoteConfigFetched[]"));
        assertEquals("Pixel 3,Moto G", RemoteConfig.getString("high_anr_devices"));
    }

    @Test
    public void missingNativeLibraryShowsTheDamageScreen() {
        // A hand-made ActivityInfo for MainActivity whose android.app.lib_name metadata names a
        // native library that is not present.
        ActivityInfo info = new ActivityInfo();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.name = MainActivity.class.getName();
        info.metaData = new Bundle();
        info.metaData.putString("android.app.lib_name", "game_missing");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        // The start finds the library missing, finishes the activity and starts AppDamageActivity
        // with the intent checked below.
        controller.setup();
        Activity screen = controller.get();
        assertTrue(screen.isFinishing());
        Intent damage = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppDamageActivity.class.getName(), damage.getComponent().getClassName());
        // The damage screen is built from that intent; the first child of its content view is the
        // message TextView.
        TextView message = (TextView) ((android.view.ViewGroup) Robolectric.buildActivity(AppDamageActivity.class, damage)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(R.string.app_damaged), message.getText().toString());
    }
}
