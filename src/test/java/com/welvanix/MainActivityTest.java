package com.welvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;
import com.talnelio.Carrier;

import in.dradanor.binarysignalplugin.BinarySignalPlugin;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensLaunchPageWithBothPlugins() throws Exception {
        AppHarness app = new AppHarness();

        assertEquals("file:///android_asset/www/index.html", app.lastLoadedUrl());
        PluginManager plugins = app.appView.getPluginManager();
        assertTrue(plugins.getPlugin("BinarySignalPlugin") instanceof BinarySignalPlugin);
        assertTrue(plugins.getPlugin("Carrier") instanceof Carrier);
        assertTrue(FacebookSdk.isInitialized());
    }
}
