package com.welvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.facebook.FacebookSdk;
import com.talnelio.Carrier;

import in.dradanor.binarysignalplugin.BinarySignalPlugin;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensLaunchPageWithBothPlugins() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        java.lang.reflect.Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        CordovaWebView appView = (CordovaWebView) field.get(activity);

        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) appView.getView()).getLastLoadedUrl());
        PluginManager plugins = appView.getPluginManager();
        assertTrue(plugins.getPlugin("BinarySignalPlugin") instanceof BinarySignalPlugin);
        assertTrue(plugins.getPlugin("Carrier") instanceof Carrier);
        assertTrue(FacebookSdk.isInitialized());
    }
}
