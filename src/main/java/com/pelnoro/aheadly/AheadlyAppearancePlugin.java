/*
 * Stores the web app's chosen window background and light/dark flag, and paints the decor view,
 * status bar and navigation bar with them. A JavaScript call to set checks the color and then, on
 * the main thread, saves both values and repaints, through MainActivity when it hosts the plugin
 * and through restore otherwise. restore paints nothing until a color has been saved, so the
 * palette from showStartup stays until the first set call.
 */
package com.pelnoro.aheadly;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AheadlyAppearance")
public class AheadlyAppearancePlugin extends Plugin {
    static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("aheadly-appearance", Context.MODE_PRIVATE);
    }

    static void restore(Activity activity) {
        SharedPreferences values = settings(activity);
        // With nothing saved yet, the current bar colors are left as they are.
        if (!values.contains("background")) return;
        paint(activity, values.getInt("background", Color.BLACK), values.getBoolean("dark", true));
    }

    static void showStartup(Activity activity) {
        paint(activity, Color.rgb(14, 16, 27), true);
    }

    private static void paint(final Activity activity, final int background, final boolean dark) {
        activity.getWindow().getDecorView().setBackgroundColor(background);
        activity.getWindow().setStatusBarColor(background);
        activity.getWindow().setNavigationBarColor(background);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                activity.getWindow(),
                activity.getWindow().getDecorView()
        );
        // A light bar appearance means dark icons, so dark=true passes false here to get light
        // icons.
        controller.setAppearanceLightStatusBars(!dark);
        controller.setAppearanceLightNavigationBars(!dark);
    }

    @PluginMethod
    public void set(PluginCall call) {
        String background = call.getString("background", "");
        // Exactly six hex digits must follow '#', e.g. "#1A2B3C". Short forms like "#FFF" and
        // alpha forms are rejected, so parseColor always returns an opaque color.
        if (!background.matches("#[0-9a-fA-F]{6}")) {
            call.reject("Invalid appearance color");
            return;
        }
        final int color = Color.parseColor(background);
        final boolean dark = call.getBoolean("dark", true);
        // Window and WebView calls run on the UI thread, and the call resolves only after saving
        // and painting are done.
        getBridge().executeOnMainThread(() -> {
            settings(getContext()).edit()
                    .putInt("background", color)
                    .putBoolean("dark", dark)
                    .apply();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).onAppAppearanceReady();
            } else {
                restore(getActivity());
            }
            getBridge().getWebView().setBackgroundColor(color);
            call.resolve();
        });
    }
}
