package com.welvanix;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

/**
 * Launches MainActivity and calls its plugins as PluginManager.exec does for the JS bridge,
 * recording the result each call sends back.
 */
public class AppHarness {
    public final MainActivity activity;
    public final CordovaWebView appView;

    public AppHarness() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        appView = appViewOf(activity);
    }

    /** The web view of a Cordova activity (CordovaActivity.appView is protected). */
    public static CordovaWebView appViewOf(CordovaActivity activity) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    public Call exec(String service, String action, String rawArgs) throws JSONException {
        Call call = new Call(appView);
        call.handled = appView.getPluginManager().getPlugin(service).execute(action, rawArgs, call);
        return call;
    }

    /** The URL the web view loaded last, after the main thread has run what was posted to it. */
    public String lastLoadedUrl() {
        return lastLoadedUrl(appView);
    }

    public static String lastLoadedUrl(CordovaWebView webView) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) webView.getView()).getLastLoadedUrl();
    }

    public static class Call extends CallbackContext {
        public boolean handled;
        private final CountDownLatch sent = new CountDownLatch(1);
        private volatile PluginResult result;

        Call(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
            sent.countDown();
        }

        /** Waits for the result the plugin sends back. */
        public PluginResult result() throws InterruptedException {
            assertTrue("no result sent", sent.await(10, SECONDS));
            return result;
        }
    }
}
