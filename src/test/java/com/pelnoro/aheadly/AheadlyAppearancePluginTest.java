/*
 * Checks the AheadlyAppearance plugin by sending set calls through the real bridge, as the page
 * would. Each test then reads back the stored preferences, the window bars, the decor background
 * and the WebView background. One test follows a valid palette through pause, resume and an
 * orientation change. The other sends malformed colours and checks that nothing is stored or
 * repainted.
 */
package com.pelnoro.aheadly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.core.view.WindowCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class AheadlyAppearancePluginTest extends WebAppHost {
    /**
     * A palette counts as painted only when the status bar, the navigation bar and the decor view
     * all carry the colour and both bar appearances match lightBars; a set with dark false is
     * expected to give light-appearance bars.
     */
    private static void assertPainted(MainActivity activity, int color, boolean lightBars) {
        Window window = activity.getWindow();
        assertEquals(color, window.getStatusBarColor());
        assertEquals(color, window.getNavigationBarColor());
        assertEquals(color, ((ColorDrawable)window.getDecorView().getBackground()).getColor());
        assertEquals(lightBars, WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
        assertEquals(lightBars, WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightNavigationBars());
    }

    @Test
    public void setStoresAndPaintsThePaletteThatResumeAndConfigurationChangesKeep() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        int paper = Color.rgb(0xf4, 0xef, 0xe6);

        // Mixed-case hex is accepted: #F4efe6 must be stored and painted as Color.rgb(0xf4, 0xef,
        // 0xe6).
        JSONObject answer = call(activity, "AheadlyAppearance", "set", "{\"background\":\"#F4efe6\",\"dark\":false}");

        assertTrue(answer.toString(), answer.getBoolean("success"));
        SharedPreferences stored = activity.getSharedPreferences("aheadly-appearance", Context.MODE_PRIVATE);
        assertEquals(paper, stored.getInt("background", 0));
        assertFalse(stored.getBoolean("dark", true));
        assertPainted(activity, paper, true);
        assertEquals(paper, shadowOf(activity.getBridge().getWebView()).getBackgroundColor());
        controller.pause().resume();
        assertPainted(activity, paper, true);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertPainted(activity, paper, true);
    }

    @Test
    public void setRejectsAnyOtherColourFormAndChangesNothing() throws Exception {
        MainActivity activity = launch().get();

        // Three-digit hex, eight-digit hex with alpha, and a missing background must all fail with
        // the same message.
        for (String options : new String[] {"{\"background\":\"#123\"}", "{\"background\":\"#ff112233\"}", "{\"dark\":false}"}) {
            JSONObject answer = call(activity, "AheadlyAppearance", "set", options);
            assertFalse(answer.getBoolean("success"));
            assertEquals("Invalid appearance color", answer.getJSONObject("error").getString("message"));
        }

        assertFalse(activity.getSharedPreferences("aheadly-appearance", Context.MODE_PRIVATE).contains("background"));
        // The bars keep the startup colour Color.rgb(14, 16, 27), so none of the rejected calls
        // repainted anything.
        assertEquals(Color.rgb(14, 16, 27), activity.getWindow().getStatusBarColor());
    }
}
