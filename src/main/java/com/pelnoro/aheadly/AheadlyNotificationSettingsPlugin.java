/*
 * Gives the web app one bridge call, open, which starts the system screen for this app's
 * notification settings and resolves once that start has been requested.
 */
package com.pelnoro.aheadly;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AheadlyNotificationSettings")
public class AheadlyNotificationSettingsPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        try {
            // Takes the user to this app's notification settings, where reminders can be turned
            // back on.
            getActivity().startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName()));
            call.resolve();
        } catch (Exception error) {
            // If the screen cannot be started, the call is rejected with this fixed message
            // instead of crashing, and the tests match on this text.
            call.reject("Could not open notification settings", error);
        }
    }
}
