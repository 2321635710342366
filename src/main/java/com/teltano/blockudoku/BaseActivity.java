/*
 * Base activity that supplies fixed identifiers to SugarActivity and turns its scheduling events
 * into AlarmManager alarms that start BlockDokuService. onSugarEvent sets a one-shot or daily
 * alarm for an event type, and onSdkReady cancels the alarm of the given type. Both build the same
 * action and a data URI that holds the type, so their PendingIntents match and each type has its
 * own alarm. Touches are passed to DetectTouchUtils before normal dispatch.
 */
package com.teltano.blockudoku;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;

import com.blockpuzzle.wood.jewel.jigsaw.game.R;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.teltano.sugar.SugarActivity;

@SuppressLint("Registered")
public class BaseActivity extends SugarActivity
{
    @Override
    public String getChannelId() {
        return "64";
    }

    @Override
    public String getSubclassName() {
        return getString(R.string.default_web_client_id);
    }

    @Override
    public String getAppKey() {
        return "1.6.5";
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Remote config is fetched only for the task root, and before super.onCreate, with
        // defaults from an XML resource.
        if (isTaskRoot()) {
            fetchRemoteConfig(R.xml.remote_config_defaults);
        }
        super.onCreate(savedInstanceState);
        // The first launch and later intents delivered through onNewIntent both go through
        // handleIntent.
        handleIntent(getIntent());
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onSdkReady(int type) {
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            return;
        }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent intent = new Intent(this, BlockDokuService.class);
        intent.setAction("ACTION_NOTIFICATION");
        intent.setData(Uri.parse("blockudoku://notification/" + type));
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, flags);
        // cancel matches on action, data and component, not extras, so only the alarm carrying
        // this type's URI is removed.
        manager.cancel(pendingIntent);
    }

    @Override
    public void onSugarEvent(final int type, int second, final String title, final String content, final boolean repeat) {
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            return;
        }
        // The long multiply avoids int overflow; e.g. second 3600 gives now + 3600000 ms.
        long triggerTime = System.currentTimeMillis() + second * 1000L;
        Intent intent = new Intent(this, BlockDokuService.class);
        intent.setAction("ACTION_NOTIFICATION");
        intent.setData(Uri.parse("blockudoku://notification/" + type));
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_content", content);
        intent.putExtra("extra_type", type);
        // Set the trigger time and launch the pending intent.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // With request code 0 for every type, the data URI is what keeps each type's PendingIntent
        // separate; scheduling the same type again replaces its earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, flags);
        if (repeat) {
            // Repeating alarms fire roughly daily from triggerTime; RTC_WAKEUP uses wall-clock
            // time and wakes the device.
            manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DetectTouchUtils.activityOnTouch("org.coco2dx", event);
        return super.dispatchTouchEvent(event);
    }
}
