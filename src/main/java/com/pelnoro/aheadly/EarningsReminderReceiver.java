/*
 * Handles the queue's alarm broadcast by draining due reminders. A failure is logged and not
 * rethrown, so onReceive still returns normally.
 */
package com.pelnoro.aheadly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EarningsReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            EarningsReminderQueue.drain(context);
        } catch (Exception error) {
            Log.e("AheadlyReminders", "Could not restore earnings queue", error);
        }
    }
}
