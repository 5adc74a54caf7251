/*
 * Hosts the Capacitor web app behind a native startup cover and keeps the system bars in a startup
 * palette until the web app sets its own appearance. When the WebView renderer process is lost, it
 * tears down the bridge and WebView, shows the cover again, and recovers once the activity is
 * resumed. Recovery recreates the activity at most once every two minutes and otherwise shows a
 * retry screen. Memory pressure reaches the page as a DOM event.
 */
package com.pelnoro.aheadly;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    /**
     * The field is static, so the two-minute window spans recreated activities in this process.
     * Starting at -120000 makes elapsedRealtime minus it at least 120000, so the first recovery
     * always recreates.
     */
    private static long lastRendererRecovery = -120_000L;

    private boolean rendererUnavailable = false;
    private boolean pendingRendererRecovery = false;
    /**
     * This is reset to true after renderer loss. A recreated activity also starts with it true
     * again.
     */
    private boolean startupAppearance = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which creates the bridge.
        registerPlugin(AheadlyNotificationSettingsPlugin.class);
        registerPlugin(AheadlyEarningsQueuePlugin.class);
        registerPlugin(AheadlyAppearancePlugin.class);
        super.onCreate(savedInstanceState);

        // Paint the system bars in the startup palette.
        AheadlyAppearancePlugin.showStartup(this);
        if (getBridge() != null) {
            ViewGroup content = findViewById(android.R.id.content);
            // Native cover shown until the web content draws its first frame.
            View launchCover = getLayoutInflater().inflate(R.layout.app_startup, content, false);
            content.addView(launchCover);
            Log.d("AheadlyLaunch", "Native launch cover attached");

            getBridge().getWebView().setBackgroundColor(getColor(R.color.splash_background));

            // Remove the native launch cover only after Android reports that the
            // web surface can composite its first rendered frame.
            getBridge().addWebViewListener(new WebViewListener() {
                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    // After renderer loss the cover must stay up, so late page callbacks are
                    // ignored.
                    if (rendererUnavailable) return;
                    view.postVisualStateCallback(0, new WebView.VisualStateCallback() {
                        @Override
                        public void onComplete(long requestId) {
                            if (rendererUnavailable) return;
                            content.removeView(launchCover);
                            Log.d("AheadlyLaunch", "Web first frame ready; native cover handed off");
                        }
                    });
                }

                @Override
                public void onReceivedError(WebView view) {
                    // On a load error the cover is removed at once instead of waiting for a
                    // rendered frame.
                    content.removeView(launchCover);
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    rendererUnavailable = true;
                    // Return the system bars to the startup palette.
                    startupAppearance = true;
                    AheadlyAppearancePlugin.showStartup(MainActivity.this);
                    Log.w("AheadlyRecovery", detail.didCrash() ? "renderer-crashed" : "renderer-reclaimed");

                    // Detach the bridge so this WebView is destroyed only once, then
                    // show the startup cover until recovery runs.
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup)view.getParent()).removeView(view);
                    }
                    Bridge bridge = MainActivity.this.bridge;
                    MainActivity.this.bridge = null;
                    if (bridge != null) bridge.onDestroy();
                    view.destroy();
                    content.removeAllViews();
                    content.addView(getLayoutInflater().inflate(R.layout.app_startup, content, false));
                    pendingRendererRecovery = true;
                    // If the activity is not resumed yet, onResume runs the pending recovery
                    // later.
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) recoverRenderer();
                    // Returning true tells WebView that the loss was handled, so the app process
                    // is not killed.
                    return true;
                }
            });
            getBridge().getWebView().setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keep the startup palette until the app has set its own appearance.
        if (startupAppearance) AheadlyAppearancePlugin.showStartup(this);
        else AheadlyAppearancePlugin.restore(this);
        if (pendingRendererRecovery) recoverRenderer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change the bars are repainted, using the same palette choice as
        // onResume.
        if (startupAppearance) AheadlyAppearancePlugin.showStartup(this);
        else AheadlyAppearancePlugin.restore(this);
    }

    /**
     * The appearance plugin calls this on the main thread after saving the new colors, so restore
     * paints the app's own palette from now on.
     */
    void onAppAppearanceReady() {
        startupAppearance = false;
        AheadlyAppearancePlugin.restore(this);
    }

    // Recreate at most once every two minutes; otherwise show a screen with a
    // retry action in the native container.
    private void recoverRenderer() {
        // The flag is cleared first so that a later onResume does not start a second recovery.
        pendingRendererRecovery = false;
        // For example, a loss 90 s after the last recovery gives 90000 < 120000 and shows the
        // retry screen, while a loss 130 s after it recreates the activity.
        if (SystemClock.elapsedRealtime() - lastRendererRecovery >= 120_000L) {
            lastRendererRecovery = SystemClock.elapsedRealtime();
            recreate();
            return;
        }
        ViewGroup content = findViewById(android.R.id.content);
        content.removeAllViews();
        View recovery = getLayoutInflater().inflate(R.layout.app_recovery, content, false);
        recovery.findViewById(R.id.recovery_retry).setOnClickListener(v -> {
            // A manual retry also restarts the two-minute window.
            lastRendererRecovery = SystemClock.elapsedRealtime();
            recreate();
        });
        content.addView(recovery);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Levels at or above TRIM_MEMORY_RUNNING_LOW send the event, but only while a live
        // renderer and bridge exist.
        if (level >= TRIM_MEMORY_RUNNING_LOW && !rendererUnavailable && getBridge() != null) getBridge()
                .getWebView().post(() -> {
                    // The checks are repeated inside the posted task because the renderer may be
                    // lost between posting and running.
                    if (!rendererUnavailable && getBridge() != null) getBridge()
                            .getWebView().evaluateJavascript("document.dispatchEvent(new Event('aheadly:memory-pressure'))", null);
                });
    }
}
