/*
 * Each user agent's heartbeat days are stored as a string set under an "agent:"-prefixed key, next
 * to one string with the last global heartbeat day. Every day is a UTC yyyy-MM-dd string from
 * day(). storeHeartbeat adds to a set, getAllHeartbeats reads all prefixed keys back sorted, and
 * deleteAllHeartbeats removes them but keeps the global day. Every write is committed
 * synchronously.
 */
package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Keeps, in shared preferences named by the app's persistence key, the days (UTC) on which each
 * user agent sent a heartbeat and the day of the last global heartbeat.
 */
class HeartbeatStorage {
    private static final String LAST_GLOBAL = "last-global-heartbeat";
    private static final String AGENT_PREFIX = "agent:";
    private final SharedPreferences prefs;

    HeartbeatStorage(Context context, String persistenceKey) {
        prefs = context.getSharedPreferences("heartbeat-storage." + persistenceKey, Context.MODE_PRIVATE);
    }

    private static String day(long millis) {
        // UTC fixes the day boundary, so a heartbeat at 00:30 local time in a UTC+2 zone falls on
        // the previous UTC day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** True unless a global heartbeat was already sent on the day of the given time. */
    boolean shouldSendGlobalHeartbeat(long millis) {
        // With no day stored, the comparison is against null, so the first check returns true.
        return !day(millis).equals(prefs.getString(LAST_GLOBAL, null));
    }

    void updateGlobalHeartbeat() {
        prefs.edit().putString(LAST_GLOBAL, day(System.currentTimeMillis())).commit();
    }

    void storeHeartbeat(long millis, String userAgent) {
        // The stored set is copied before adding, because the set returned by getStringSet must
        // not be changed. A day that is already present is not added twice.
        Set<String> days = new TreeSet<>(prefs.getStringSet(AGENT_PREFIX + userAgent, new TreeSet<>()));
        days.add(day(millis));
        prefs.edit().putStringSet(AGENT_PREFIX + userAgent, days).commit();
    }

    List<HeartbeatResult> getAllHeartbeats() {
        List<HeartbeatResult> results = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(AGENT_PREFIX)) {
                // The prefix is stripped to recover the agent, and its days are sorted in
                // ascending order. The cast expects each prefixed key to hold a string set.
                results.add(new HeartbeatResult(entry.getKey().substring(AGENT_PREFIX.length()),
                        new ArrayList<>(new TreeSet<>((Set<String>) entry.getValue()))));
            }
        }
        return results;
    }

    void deleteAllHeartbeats() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(AGENT_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }
}
