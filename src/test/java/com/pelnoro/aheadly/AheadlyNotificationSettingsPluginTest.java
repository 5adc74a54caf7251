/*
 * Drives the AheadlyNotificationSettings plugin through the bridge and checks the intent it
 * starts. It then checks the rejection when Robolectric is made to refuse intents that no activity
 * resolves.
 */
package com.pelnoro.aheadly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;

public class AheadlyNotificationSettingsPluginTest extends WebAppHost {
    @Test
    public void openStartsThisAppsNotificationSettings() throws Exception {
        MainActivity activity = launch().get();

        assertTrue(call(activity, "AheadlyNotificationSettings", "open", "{}").getBoolean("success"));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        // The package extra must be the app's own package name, so that the settings screen opens
        // for this app.
        assertEquals("com.pelnoro.aheadly", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void openRejectsWhenNoSettingsScreenCanBeStarted() throws Exception {
        MainActivity activity = launch().get();
        // With activity checking on, starting an intent that no installed activity handles throws,
        // which drives the plugin into its catch.
        shadowOf(activity.getApplication()).checkActivities(true);

        JSONObject answer = call(activity, "AheadlyNotificationSettings", "open", "{}");

        assertFalse(answer.getBoolean("success"));
        assertEquals("Could not open notification settings", answer.getJSONObject("error").getString("message"));
    }
}
