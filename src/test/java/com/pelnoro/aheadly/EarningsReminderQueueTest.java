/*
 * Tests EarningsReminderQueue, a list of reminder rows kept in shared preferences. It is driven
 * both through the AheadlyEarningsQueue bridge calls and through its static add, cancel and
 * drainAt. The tests check time ordering, a single alarm at the earliest row, whole-batch
 * rejection, and how a drain shows, drops or keeps due rows.
 */
package com.pelnoro.aheadly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class EarningsReminderQueueTest extends WebAppHost {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadows of the app-wide alarm and notification services, read after each call to see what
     * the queue armed or posted.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /**
     * Builds a row due at the given epoch milliseconds, formatted as UTC with a literal Z; the
     * body ends with the id, so a shown notification can be matched to its row.
     */
    private static JSONObject row(int id, long at) throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("id", id).put("title", "ACME reports").put("body", "After close " + id)
                .put("schedule", new JSONObject().put("at", utc.format(new Date(at))))
                .put("extra", new JSONObject().put("source", "aheadly-earnings-v2").put("key", "ACME-" + id));
    }

    private static String options(JSONObject... rows) throws Exception {
        return new JSONObject().put("notifications", new JSONArray(rows)).toString();
    }

    /**
     * Reads the stored array straight from the queue's preferences file, defaulting to "[]" so
     * that a fresh store reads as no rows.
     */
    private JSONArray stored() throws Exception {
        return new JSONArray(context.getSharedPreferences("aheadly_earnings_queue_v1", Context.MODE_PRIVATE).getString("pending", "[]"));
    }

    private static String ids(JSONArray rows) throws Exception {
        JSONArray ids = new JSONArray();
        for (int index = 0; index < rows.length(); index++) ids.put(rows.getJSONObject(index).getInt("id"));
        return ids.toString();
    }

    @Test
    public void bridgeSchedulesListsAndCancelsRemindersWithOneAlarmAtTheEarliest() throws Exception {
        MainActivity activity = launch().get();
        long now = System.currentTimeMillis();

        // Rows sent out of order (row 2 at now plus two hours, row 1 at now plus one hour) are
        // stored sorted by time, with the single alarm at the earlier one.
        assertTrue(call(activity, "AheadlyEarningsQueue", "schedule", options(row(2, now + 7_200_000), row(1, now + 3_600_000))).getBoolean("success"));
        assertEquals("[1,2]", ids(stored()));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + 3_600_000, alarms.peekNextScheduledAlarm().triggerAtTime);

        JSONArray pending = call(activity, "AheadlyEarningsQueue", "getPending", "{}").getJSONObject("data").getJSONArray("notifications");
        assertEquals(stored().toString(), pending.toString());

        // Cancelling an unknown id (9) alongside a known one still succeeds, and the alarm moves
        // to the remaining row.
        assertTrue(call(activity, "AheadlyEarningsQueue", "cancel", "{\"notifications\":[{\"id\":1},{\"id\":9}]}").getBoolean("success"));
        assertEquals("[2]", ids(stored()));
        assertEquals(now + 7_200_000, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void oneBadRowRejectsTheWholeBatchAndSavesNothing() throws Exception {
        MainActivity activity = launch().get();
        long later = System.currentTimeMillis() + 3_600_000;
        JSONObject untagged = row(3, later);
        untagged.getJSONObject("extra").remove("source");
        JSONObject keyless = row(3, later);
        keyless.getJSONObject("extra").put("key", "");
        JSONObject month13 = row(3, later);
        month13.getJSONObject("schedule").put("at", "2031-13-01T09:00:00.000Z");

        // Each bad row is sent beside a valid row 1: missing source, empty key, id 0, a time
        // already past, and month 13.
        for (JSONObject bad : new JSONObject[] {untagged, keyless, row(0, later), row(3, later - 7_200_000), month13}) {
            JSONObject answer = call(activity, "AheadlyEarningsQueue", "schedule", options(row(1, later), bad));
            assertFalse(answer.getBoolean("success"));
            assertEquals("Could not save earnings reminders", answer.getJSONObject("error").getString("message"));
        }

        // No batch saved anything, not even its valid row 1, and no alarm was armed.
        assertEquals(0, stored().length());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aRowReplacesTheStoredRowWithItsIdAndCancellingAllCancelsTheAlarm() throws Exception {
        long now = System.currentTimeMillis();
        EarningsReminderQueue.add(context, new JSONArray().put(row(1, now + 3_600_000)).put(row(2, now + 7_200_000)));

        // Re-adding id 1 at three hours replaces the old row instead of duplicating it, and its
        // new time sorts it after row 2.
        EarningsReminderQueue.add(context, new JSONArray().put(row(1, now + 10_800_000)));
        assertEquals("[2,1]", ids(stored()));

        EarningsReminderQueue.cancel(context, new JSONArray("[{\"id\":1},{\"id\":2}]"));
        assertEquals(0, stored().length());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void theArmedAlarmDeliversUpToSixteenDueRemindersThroughTheReceiver() throws Exception {
        long soon = System.currentTimeMillis() + 1_000;
        JSONArray rows = new JSONArray().put(row(100, soon + 7_200_000));
        // Eighteen rows fall due one millisecond apart just after soon, plus row 100 two hours
        // out; the sleep lets all eighteen come due.
        for (int id = 1; id <= 18; id++) rows.put(row(id, soon + id));
        EarningsReminderQueue.add(context, rows);
        Thread.sleep(1_100);
        long sent = System.currentTimeMillis();

        alarms.peekNextScheduledAlarm().operation.send();
        idle();

        // Sixteen are shown and rows 17 and 18 stay stored, so one drain delivers at most sixteen;
        // notification 1 carries row 1's title and body.
        assertEquals(16, shadowOf(notifications).size());
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("ACME reports", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("After close 1", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("[17,18,100]", ids(stored()));
        // Overdue rows remain, so the alarm is re-armed about a second after the drain.
        long rearmed = alarms.peekNextScheduledAlarm().triggerAtTime;
        assertTrue(rearmed >= sent + 1_000 && rearmed <= System.currentTimeMillis() + 1_000);
    }

    @Test
    public void aDrainDropsRowsBeforeLocalMidnightUnshownAndAPruneKeepsTodaysOverdueRows() throws Exception {
        // Noon two days ahead in the device's zone; row 1 is due within a minute of now, so at
        // that noon it has been overdue since before local midnight.
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DAY_OF_MONTH, 2);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        EarningsReminderQueue.add(context, new JSONArray()
                .put(row(1, System.currentTimeMillis() + 60_000)).put(row(2, noon.getTimeInMillis() + 3_600_000)));

        EarningsReminderQueue.drainAt(context, noon.getTimeInMillis(), true);

        assertEquals("[2]", ids(stored()));
        // The queue's own alarm alone: the dropped row was neither shown nor handed on to be scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).size());

        // Without delivery a drain only prunes: the row overdue since earlier today stays stored.
        EarningsReminderQueue.drainAt(context, noon.getTimeInMillis() + 7_200_000, false);
        // Row 2 fell due at 13:00 and this drain runs at 14:00 on the same day, so it survives.
        assertEquals("[2]", ids(stored()));
    }

    @Test
    public void withNotificationsOffOverdueRowsAreDroppedUnshown() throws Exception {
        long now = System.currentTimeMillis();
        EarningsReminderQueue.add(context, new JSONArray().put(row(1, now + 60_000)).put(row(2, now + 7_200_000)));
        // Notifications are turned off after the add, so the drain at two minutes finds row 1 due
        // but cannot show it.
        shadowOf(notifications).setNotificationsEnabled(false);

        EarningsReminderQueue.drainAt(context, now + 120_000, true);

        assertEquals(0, shadowOf(notifications).size());
        // Row 1 is removed although nothing was posted; row 2 is not yet due and stays.
        assertEquals("[2]", ids(stored()));
    }
}
