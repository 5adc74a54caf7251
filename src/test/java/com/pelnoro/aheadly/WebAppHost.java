/*
 * Base class for the activity and plugin tests. It runs them under Robolectric with two shadows
 * and installs a WebView package before each test. It also offers helpers to launch MainActivity,
 * drain the main looper, reach a WebView's shadow, simulate renderer loss and round-trip a plugin
 * call. The bridge's answers arrive as evaluated scripts, which Renderer records and call
 * searches.
 */
package com.pelnoro.aheadly;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's and the web app's parts around the real MainActivity and bridge. Robolectric has no
 * WebView provider: the installed WebView's package is set here, and ServiceWorkerController, which
 * it has no shadow for, takes the bridge's client and drops it. The renderer's part is played by
 * calling the bridge's WebViewClient and completing the visual-state callback that a WebView holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebAppHost.ServiceWorkers.class, WebAppHost.Renderer.class})
public abstract class WebAppHost {
    // Counter behind the callback ids, so that answers to earlier calls in the same test are never
    // taken for the current one.
    private static int calls = 0;

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(WebView.class)
    public static class Renderer extends ShadowWebView {
        /**
         * The last callback the WebView was asked to run after its next frame; tests complete it
         * by hand, and it stays null if none was posted.
         */
        WebView.VisualStateCallback visualState;
        /**
         * Every script evaluated on this WebView, in order, including the bridge's fromNative
         * answers.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // The script is still passed on to ShadowWebView, so its own handling is kept.
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
            visualState = callback;
        }
    }

    @Before
    public void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.0";
        // Set before each test so that the activity's bridge finds an installed WebView package
        // when it is built.
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start, resume and visible, so the bridge
        // exists on return.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static Renderer renderer(WebView webView) {
        return Shadow.extract(webView);
    }

    static boolean loseRenderer(WebView webView) {
        // Reports a crash with priority 0 and returns the activity client's answer, which tells
        // whether the client claimed the loss.
        return renderer(webView).getWebViewClient().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        });
    }

    /** Sends a plugin call as the web app does and returns the answer the bridge evaluates into the page. */
    static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String callbackId = "call" + ++calls;
        ((MessageHandler)shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("type", "message").put("callbackId", callbackId).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        // An answer is a script of the form window.Capacitor.fromNative({...}); the JSON is the
        // text between this prefix and the final parenthesis.
        String prefix = "window.Capacitor.fromNative(";
        // Polls for up to ten seconds, idling the main looper every 5 ms, because an answer can
        // arrive after the first idle.
        for (long deadline = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < deadline; Thread.sleep(5)) {
            idle();
            for (String script : renderer(webView).scripts) {
                // The closing quote is part of the match, so call1 never matches the answer to
                // call10.
                if (script.startsWith(prefix) && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                    return new JSONObject(script.substring(prefix.length(), script.length() - 1));
                }
            }
        }
        // If no answer arrives before the deadline, the test fails and the message names the
        // plugin and method.
        throw new AssertionError("No answer to " + plugin + "." + method);
    }
}
