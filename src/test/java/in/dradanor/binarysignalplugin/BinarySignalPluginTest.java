package in.dradanor.binarysignalplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.welvanix.AppHarness;
import com.welvanix.R;
import com.welvanix.api.ApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class BinarySignalPluginTest {
    private ApiServer api;
    private AppHarness app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        api = new ApiServer();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(api.getProxyPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(api.clientSocketFactory());
        app = new AppHarness();
        prefs = app.activity.getSharedPreferences("in.dradanor.binarysignal", 0);
    }

    @After
    public void tearDown() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        api.stop();
    }

    private String call(String action, String rawArgs) throws Exception {
        PluginResult result = app.exec("BinarySignalPlugin", action, rawArgs).result();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    @Test
    public void initReturnsStoredToken() throws Exception {
        assertEquals("", call("init", "[]"));
        prefs.edit().putString("registration_id", "token-1").commit();
        assertEquals("token-1", call("getRefreshToken", "[]"));
    }

    @Test
    public void subscribeAndUnsubscribeTopic() throws Exception {
        assertEquals("Subscribed to gold", call("subscribeTopic", "[\"gold\"]"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("gold"));
        call("unsubscribeTopic", "[\"gold\"]");
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("gold"));
    }

    @Test
    public void saveTimePrefrenceStoresWindowOrFailsWithoutTo() throws Exception {
        call("saveTimePrefrence", "['{\"from\":\"08:00:00\",\"to\":\"20:00:00\"}']");
        assertEquals("08:00:00", prefs.getString("from_time", null));
        assertEquals("20:00:00", prefs.getString("to_time", null));

        PluginResult result = app.exec("BinarySignalPlugin", "saveTimePrefrence", "['{\"from\":\"09:00:00\"}']").result();
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    }

    @Test
    public void saveCurrentStateMakesAppForeground() throws Exception {
        call("user_activity", "['7','{\"online\":\"0\"}']");
        assertFalse(BinarySignalPlugin.isInForeground());
        call("saveCurrentState", "['{\"current_state\":\"dashboard\"}']");
        assertTrue(BinarySignalPlugin.isInForeground());
        assertEquals("dashboard", prefs.getString("current_state", null));
    }

    @Test
    public void saveFavouriteStoresEachChannel() throws Exception {
        assertEquals("Total 2 favourites saved in prefs.",
                call("saveFavourite", "['{\"gold\":\"true\",\"oil\":\"false\"}']"));
        assertEquals("true", prefs.getString("gold", null));
        assertEquals("false", prefs.getString("oil", null));
    }

    @Test
    public void overlayPermissionOpensSettingsUntilGranted() throws Exception {
        assertEquals("false", call("check_overlay_permission", "[]"));
        assertTrue(app.exec("BinarySignalPlugin", "overlay_permission", "[]").handled);
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.welvanix", settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("true", call("check_overlay_permission", "[]"));
        assertEquals("true", call("overlay_permission", "[]"));
    }

    @Test
    public void firstLoginShowsWelcomeDialogOnce() throws Exception {
        prefs.edit().putString("user_id", "7").commit();
        assertEquals("true", call("login_count", "[7]"));
        assertEquals(Integer.valueOf(1), api.getLoginCount("7"));
        assertEquals("true", call("login_count", "[7]"));
        assertEquals(Integer.valueOf(2), api.getLoginCount("7"));
        assertEquals(2, prefs.getInt("login_count", 0));

        long deadline = System.currentTimeMillis() + 15000;
        while (welcomeDialogs().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, welcomeDialogs().size());
        Dialog welcome = welcomeDialogs().get(0);
        WebView html = welcome.findViewById(R.id.dynamic_welcome_message);
        assertTrue(shadowOf(html).getLastLoadData().data.contains("User 7, login number 2"));

        welcome.findViewById(R.id.open_chat).performClick();
        assertEquals("javascript:window.plugins.BinarySignalPlugin.go_to_page('{\"page\":\"dashboard.support\"}');",
                app.lastLoadedUrl());
        assertFalse(welcome.isShowing());
    }

    /** Shown welcome dialogs; Cordova's load timeouts of earlier tests' activities may show alerts too. */
    private static List<Dialog> welcomeDialogs() {
        List<Dialog> welcome = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.dynamic_welcome_message) != null) {
                welcome.add(dialog);
            }
        }
        return welcome;
    }

    @Test
    public void setPrefsStoresEachKeyAndEmail() throws Exception {
        assertEquals("Prefs Saved", call("set_prefs", "['{\"email\":\"ana@example.com\",\"user_id\":\"7\"}']"));
        assertEquals("ana@example.com", prefs.getString("email", null));
        assertEquals("7", prefs.getString("user_id", null));
        assertEquals("ana@example.com", Crashlytics.getUserEmail());
    }

    @Test
    public void userActivityReachesApiAndSetsForeground() throws Exception {
        assertEquals("User Activity Saved", call("user_activity", "['7','{\"online\":\"1\",\"page\":\"news\"}']"));
        Map<String, String> activity = api.getActivity("7");
        assertEquals("1", activity.get("online"));
        assertEquals("news", activity.get("page"));
        assertTrue(BinarySignalPlugin.isInForeground());

        call("user_activity", "['7','{\"online\":\"0\"}']");
        assertFalse(BinarySignalPlugin.isInForeground());
    }

    @Test
    public void unreachableApiSendsError() throws Exception {
        api.stop();
        PluginResult result = app.exec("BinarySignalPlugin", "user_activity", "['7','{\"online\":\"1\"}']").result();
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        assertFalse(app.exec("BinarySignalPlugin", "no_such_action", "[]").handled);
    }
}
