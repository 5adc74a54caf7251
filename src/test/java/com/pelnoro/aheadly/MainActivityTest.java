/*
 * Exercises MainActivity on the Robolectric host: its startup palette, plugins and launch cover,
 * when that cover leaves, how renderer loss is recovered, and when memory pressure reaches the
 * page. Renderer loss is simulated through the bridge's WebViewClient. The recovery throttle is a
 * static field, so it is reset before each test. Recreation is detected by comparing
 * controller.get() before and after.
 */
package com.pelnoro.aheadly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

public class MainActivityTest extends WebAppHost {
    /**
     * Color.rgb(14, 16, 27), the palette the activity paints before the page sets one.
     */
    private static final int STARTUP = Color.rgb(14, 16, 27);

    /**
     * The exact script the activity evaluates to signal memory pressure; the tests look for it
     * among the Renderer shadow's recorded scripts.
     */
    private static final String MEMORY_PRESSURE = "document.dispatchEvent(new Event('aheadly:memory-pressure'))";

    /** Each test starts as a new process would: no renderer recovery within the last two minutes. */
    @Before
    public void startProcess() throws Exception {
        // Set by reflection: -120_000 places the previous recovery two minutes before time zero,
        // outside the two-minute window.
        Field lastRecovery = MainActivity.class.getDeclaredField("lastRendererRecovery");
        lastRecovery.setAccessible(true);
        lastRecovery.setLong(null, -120_000L);
    }

    private static ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void startBuildsBridgeWithPluginsStartupPaletteAndCover() {
        MainActivity activity = launch().get();

        assertNotNull(activity.getBridge().getPlugin("AheadlyAppearance"));
        assertNotNull(activity.getBridge().getPlugin("AheadlyEarningsQueue"));
        assertNotNull(activity.getBridge().getPlugin("AheadlyNotificationSettings"));
        Window window = activity.getWindow();
        assertEquals(STARTUP, window.getStatusBarColor());
        assertEquals(STARTUP, window.getNavigationBarColor());
        assertFalse(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
        // Two children: a container that holds the WebView, and at index 1 the cover, painted in
        // the startup colour.
        assertEquals(2, content(activity).getChildCount());
        assertEquals(STARTUP, ((ColorDrawable)content(activity).getChildAt(1).getBackground()).getColor());
        WebView webView = activity.getBridge().getWebView();
        assertEquals(STARTUP, shadowOf(webView).getBackgroundColor());
        assertEquals(WebView.OVER_SCROLL_NEVER, webView.getOverScrollMode());
    }

    @Test
    public void launchCoverLeavesOnceTheFirstVisibleFrameIsComposited() {
        MainActivity activity = launch().get();
        WebView webView = activity.getBridge().getWebView();

        // A committed page alone keeps the cover; it leaves only once the posted visual-state
        // callback completes, here with request id 0.
        renderer(webView).getWebViewClient().onPageCommitVisible(webView, "https://localhost/");
        assertEquals(2, content(activity).getChildCount());
        renderer(webView).visualState.onComplete(0);
        assertEquals(1, content(activity).getChildCount());
        assertSame(webView.getParent().getParent(), content(activity));
    }

    @Test
    public void launchCoverLeavesAtOnceOnALoadError() {
        MainActivity activity = launch().get();
        WebView webView = activity.getBridge().getWebView();
        // Every method of this proxy returns false, so isForMainFrame reads false; even a
        // subresource error removes the cover.
        WebResourceRequest subresource = (WebResourceRequest)Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false);

        renderer(webView).getWebViewClient().onReceivedError(webView, subresource, null);

        assertEquals(1, content(activity).getChildCount());
    }

    @Test
    public void rendererLossRepaintsDestroysTheBridgeOnceAndRecreates() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        // White is set first so that the repaint back to STARTUP below can be observed.
        activity.getWindow().setStatusBarColor(Color.WHITE);

        // A true return means the activity claimed the loss instead of letting the platform kill
        // the process.
        assertTrue(loseRenderer(webView));
        idle();

        assertTrue(renderer(webView).wasDestroyCalled());
        assertNull(activity.getBridge());
        assertEquals(STARTUP, activity.getWindow().getStatusBarColor());
        assertEquals(STARTUP, ((ColorDrawable)content(activity).getChildAt(0).getBackground()).getColor());
        assertNotSame(activity, controller.get());
        // A late commit from the lost renderer waits for no frame.
        renderer(webView).getWebViewClient().onPageCommitVisible(webView, "https://localhost/");
        assertNull(renderer(webView).visualState);
    }

    @Test
    public void secondLossWithinTwoMinutesShowsRetryWhichRecreates() {
        ActivityController<MainActivity> controller = launch();
        loseRenderer(controller.get().getBridge().getWebView());
        idle();
        // Advancing the clock ninety seconds keeps the second loss inside the two-minute window
        // after the first recovery.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        MainActivity second = controller.get();

        loseRenderer(second.getBridge().getWebView());
        idle();

        // Within the window the same activity stays and shows one child holding three views;
        // clicking its retry button then recreates the activity.
        assertSame(second, controller.get());
        assertEquals(1, content(second).getChildCount());
        assertEquals(3, ((ViewGroup)content(second).getChildAt(0)).getChildCount());
        second.findViewById(R.id.recovery_retry).performClick();
        idle();
        assertNotSame(second, controller.get());
    }

    @Test
    public void lossWhilePausedRecoversOnResume() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        controller.pause();

        // While the activity is paused the loss does not recreate it; recreation waits for resume.
        loseRenderer(activity.getBridge().getWebView());
        idle();
        assertSame(activity, controller.get());

        controller.resume();
        idle();
        assertNotSame(activity, controller.get());
    }

    @Test
    public void memoryPressureReachesThePageOnlyAtRunningLowAndWhileTheRendererLives() {
        MainActivity activity = launch().get();
        WebView webView = activity.getBridge().getWebView();

        // RUNNING_MODERATE is below the threshold and sends nothing to the page.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        idle();
        assertFalse(renderer(webView).scripts.contains(MEMORY_PRESSURE));

        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        idle();
        // remove both checks for the script and clears it, so the check after the loss sees only
        // new evaluations.
        assertTrue(renderer(webView).scripts.remove(MEMORY_PRESSURE));

        // Posted before the loss, run after it.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        loseRenderer(webView);
        idle();
        // The pressure task queued before the loss runs after it, finds the renderer gone and
        // evaluates nothing.
        assertFalse(renderer(webView).scripts.contains(MEMORY_PRESSURE));
    }
}
