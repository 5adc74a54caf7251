/*
 * Keeps future earnings reminders as a JSON array in private preferences and wakes the app with
 * one alarm set for the earliest of them. add and cancel merge or filter the stored rows, save
 * them and re-arm that alarm. When it fires, the receiver calls drain, which drops rows from past
 * days, hands due rows to the local notifications plugin and re-arms for what is left. The entry
 * points are synchronized on the class, so their reads and writes of the stored list do not
 * interleave.
 */
package com.pelnoro.aheadly;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.LocalNotificationManager;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class EarningsReminderQueue {
    private static final String STORE = "aheadly_earnings_queue_v1";
    /**
     * add accepts only rows whose extra.source equals this value.
     */
    private static final String SOURCE = "aheadly-earnings-v2";
    private static final int REQUEST = 690614;
    private static final int BATCH = 16;

    private static JSONArray read(Context context) throws Exception {
        return new JSONArray(context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString("pending", "[]"));
    }

    private static void save(Context context, JSONArray values) throws Exception {
        // commit, not apply, so a failed write is reported to the caller.
        if (!context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putString("pending", values.toString()).commit()) {
            throw new IllegalStateException("Could not persist earnings reminders");
        }
    }

    /**
     * Parses schedule.at as a UTC timestamp with exactly three millisecond digits and a literal Z.
     * Non-lenient parsing rejects impossible fields such as month 13. A missing field or any parse
     * failure becomes IllegalArgumentException.
     */
    static long at(JSONObject reminder) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            formatter.setLenient(false);
            return formatter.parse(reminder.getJSONObject("schedule").getString("at")).getTime();
        } catch (Exception error) {
            throw new IllegalArgumentException("Invalid reminder time", error);
        }
    }

    /**
     * A row counts as expired when it was due before local midnight of now's day. A reminder
     * missed earlier today is therefore still delivered, while one from yesterday is discarded.
     */
    private static boolean expired(JSONObject reminder, long now) {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return at(reminder) < today.getTimeInMillis();
    }

    static synchronized JSONArray pending(Context context) throws Exception {
        JSONArray values = read(context);
        arm(context, values);
        return values;
    }

    static synchronized void add(Context context, JSONArray request) throws Exception {
        // The map is keyed by id, so a request row replaces a stored row with the same id. If one
        // request repeats an id, the later row wins.
        LinkedHashMap<Integer, JSONObject> next = new LinkedHashMap<>();
        JSONArray current = read(context);
        for (int index = 0; index < current.length(); index++) {
            JSONObject value = current.getJSONObject(index);
            next.put(value.getInt("id"), value);
        }
        for (int index = 0; index < request.length(); index++) {
            JSONObject value = request.getJSONObject(index);
            JSONObject extra = value.getJSONObject("extra");
            // Every row needs the expected source, a non-empty key, a positive id and a time
            // strictly in the future. The first failing row throws before anything is saved.
            if (!SOURCE.equals(extra.optString("source")) || extra.optString("key").isEmpty() ||
                value.getInt("id") <= 0 || at(value) <= System.currentTimeMillis()) {
                throw new IllegalArgumentException("Invalid earnings reminder");
            }
            // Reject a row the local notifications plugin cannot build.
            LocalNotification.Companion.buildNotificationFromJSObject(new JSObject(value.toString()));
            next.put(value.getInt("id"), value);
        }
        List<JSONObject> sorted = new ArrayList<>(next.values());
        // Rows are stored in ascending due time, and List.sort is stable, so rows due at the same
        // moment keep their map order.
        sorted.sort((left, right) -> Long.compare(at(left), at(right)));
        JSONArray ordered = new JSONArray();
        for (JSONObject value : sorted) ordered.put(value);
        // Saving comes before arming, so a failed write throws before the alarm is changed.
        save(context, ordered);
        arm(context, ordered);
    }

    static synchronized void cancel(Context context, JSONArray request) throws Exception {
        Set<Integer> canceled = new HashSet<>();
        // Only ids are read from the request. Ids that are not stored are ignored, and the alarm
        // is re-armed even if nothing was removed.
        for (int index = 0; index < request.length(); index++) canceled.add(request.getJSONObject(index).getInt("id"));
        JSONArray retained = new JSONArray();
        JSONArray current = read(context);
        for (int index = 0; index < current.length(); index++) {
            JSONObject value = current.getJSONObject(index);
            if (!canceled.contains(value.getInt("id"))) retained.put(value);
        }
        save(context, retained);
        arm(context, retained);
    }

    private static void arm(Context context, JSONArray values) throws Exception {
        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, EarningsReminderReceiver.class).setAction("com.pelnoro.aheadly.EARNINGS_DUE");
        // The request code, action and target are the same on every call, so this always names the
        // same PendingIntent. Setting or cancelling it therefore replaces or clears the one
        // pending alarm.
        PendingIntent due = PendingIntent.getBroadcast(
                context,
                REQUEST,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        if (values.length() == 0) {
            alarms.cancel(due);
            return;
        }

        long earliest = Long.MAX_VALUE;
        for (int index = 0; index < values.length(); index++) earliest = Math.min(earliest, at(values.getJSONObject(index)));
        // The alarm is set at least one second ahead. For an earliest row due 5 s ago it fires
        // about 1 s from now, which is how the overdue rows left over from a batch get drained
        // next.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Math.max(System.currentTimeMillis() + 1000, earliest), due);
    }

    static synchronized void drain(Context context) throws Exception {
        drainAt(context, System.currentTimeMillis(), true);
    }

    /**
     * now sets the time used to judge rows. With deliver false, only expired rows are dropped and
     * nothing is handed to the notifications plugin.
     */
    static synchronized void drainAt(Context context, long now, boolean deliver) throws Exception {
        JSONArray values = read(context);
        JSONArray retained = new JSONArray();
        List<LocalNotification> due = new ArrayList<>();
        boolean canNotify = NotificationManagerCompat.from(context).areNotificationsEnabled();
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.getJSONObject(index);
            if (expired(value, now)) continue;
            boolean overdue = at(value) <= now;
            // At most BATCH (16) overdue rows are delivered per drain. The rest stay stored and
            // fire again about a second later. If notifications are disabled, a delivering drain
            // drops overdue rows instead of keeping them.
            if (!deliver || !overdue || due.size() >= BATCH) retained.put(value);
            else if (canNotify) due.add(LocalNotification.Companion.buildNotificationFromJSObject(new JSObject(value.toString())));
        }
        // Storage and the alarm are updated before the notifications are handed over, so a failure
        // while scheduling leaves the due rows already removed from storage.
        save(context, retained);
        arm(context, retained);
        if (deliver && !due.isEmpty()) {
            NotificationStorage storage = new NotificationStorage(context);
            storage.appendNotifications(due);
            // The due rows are added to the plugin's own notification storage, then scheduled with
            // no plugin call and the app's default Capacitor config.
            LocalNotificationManager manager = new LocalNotificationManager(storage, null, context, CapConfig.loadDefault(context));
            manager.createNotificationChannel();
            manager.schedule(null, due);
        }
    }
}
