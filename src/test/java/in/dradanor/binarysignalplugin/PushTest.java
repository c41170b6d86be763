package in.dradanor.binarysignalplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welvanix.AppHarness;
import com.welvanix.MainActivity;
import com.welvanix.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private AppHarness app;
    private Application application;
    private SharedPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.exec("BinarySignalPlugin", "init", "[]").result();
        application = RuntimeEnvironment.getApplication();
        prefs = application.getSharedPreferences("in.dradanor.binarysignal", 0);
        notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        setForeground(false);
    }

    private static void setForeground(boolean foreground) throws Exception {
        Field field = BinarySignalPlugin.class.getDeclaredField("gForeground");
        field.setAccessible(true);
        field.setBoolean(null, foreground);
    }

    /** Delivers a message to FcmListenerService as Firebase does. */
    private void deliver(String... keysAndValues) {
        Bundle extras = new Bundle();
        extras.putString("from", "sender-1");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras);
        Robolectric.buildService(FcmListenerService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signal(String type, String channel) {
        deliver("payload_type", "signal", "type", type, "channel", channel, "group", "Gold signals",
                "message", "Buy gold at 1900");
    }

    @Test
    public void tokenRefreshStoresTokenAndTellsJs() throws Exception {
        Robolectric.buildService(FcmInstanceIDListenerService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();

        assertEquals(token, app.exec("BinarySignalPlugin", "init", "[]").result().getStrMessage());
        assertEquals("javascript:window.plugins.BinarySignalPlugin.refresh_token_ready('{\"token\":\"" + token + "\"}');",
                app.lastLoadedUrl());
    }

    @Test
    public void signalInBackgroundPostsNotificationAndPopup() throws Exception {
        prefs.edit().putString("gold", "true").putString("from_time", "00:00:00").putString("to_time", "23:59:59").commit();
        ShadowSettings.setCanDrawOverlays(true);

        signal("FIRST", "gold");
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Gold signals", shadowOf(notification).getContentTitle());
        assertEquals("Buy gold at 1900", shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Buy gold at 1900", ((TextView) popup.findViewById(R.id.messageTextView)).getText().toString());
        popup.findViewById(R.id.okButton).performClick();
        assertFalse(popup.isShowing());
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        signal("FIRST", "gold");
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void signalInWindowOverMidnightIsShown() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        long now = System.currentTimeMillis();
        // from one minute ago to two minutes ago: a window that wraps midnight and holds now
        prefs.edit().putString("from_time", format.format(new Date(now - 60000)))
                .putString("to_time", format.format(new Date(now - 120000))).commit();

        signal("FIRST", "gold");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void signalInForegroundShowsPopupOnly() throws Exception {
        setForeground(true);
        ShadowSettings.setCanDrawOverlays(true);

        signal("FIRST", "silver");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void signalRulesShowNothing() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putString("oil", "false").commit();
        signal("FIRST", "oil");

        prefs.edit().putString("from_time", "00:00:00").putString("to_time", "00:00:01").commit();
        signal("FIRST", "gold");

        prefs.edit().remove("from_time").commit();
        signal("SECOND", "gold");

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void paymentConfirmationOpensMainActivity() {
        deliver("payload_type", "payment_confirmation");
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertNotEquals(0, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void chatMessageInBackgroundOpensActivityXPTO() {
        deliver("payload_type", "chat_message", "from.first_name", "Ana", "chat.message_small", "Hello there");
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Ana", shadowOf(posted.get(0)).getContentTitle());
        assertEquals("Hello there", shadowOf(posted.get(0)).getContentText());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(ActivityXPTO.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("chat_message", false));
    }

    @Test
    public void everyPayloadReachesJs() {
        deliver("note", "no type here");
        assertEquals("javascript:window.plugins.BinarySignalPlugin.process_notification('{\"note\":\"no type here\"}');",
                app.lastLoadedUrl());
        deliver("payload_type", "payment_confirmation");
        assertTrue(app.lastLoadedUrl().contains("\"payload_type\":\"payment_confirmation\""));
    }

    @Test
    public void activityXPTOClearsNotificationsAndOpensSupport() throws Exception {
        deliver("payload_type", "chat_message", "from.first_name", "Ana", "chat.message_small", "Hello there");
        Intent tap = new Intent(application, ActivityXPTO.class).putExtra("chat_message", true);

        ActivityXPTO activity = Robolectric.buildActivity(ActivityXPTO.class, tap).setup().get();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("file:///android_asset/www/index.html#/support",
                AppHarness.lastLoadedUrl(AppHarness.appViewOf(activity)));
    }

    @Test
    public void activityXPTOWithoutChatOpensStartPage() throws Exception {
        ActivityXPTO activity = Robolectric.buildActivity(ActivityXPTO.class).setup().get();
        assertEquals("file:///android_asset/www/index.html", AppHarness.lastLoadedUrl(AppHarness.appViewOf(activity)));
    }

    @Test
    public void sendExtrasWithoutWebViewIsSentWhenOneAttaches() throws Exception {
        app.appView.getPluginManager().onDestroy();
        Bundle extras = new Bundle();
        extras.putString("P", "EURUSD up");
        BinarySignalPlugin.sendExtras(extras, "on_signal");

        AppHarness next = new AppHarness();
        next.exec("BinarySignalPlugin", "init", "[]").result();
        assertEquals("javascript:window.plugins.BinarySignalPlugin.on_signal('{\"payload\":\"EURUSD up\"}');",
                next.lastLoadedUrl());
    }

    @Test
    public void sendExtrasPassesPayloadAndChannel() {
        Bundle withPayload = new Bundle();
        withPayload.putString("P", "EURUSD up");
        BinarySignalPlugin.sendExtras(withPayload, "on_signal");
        assertEquals("javascript:window.plugins.BinarySignalPlugin.on_signal('{\"payload\":\"EURUSD up\"}');",
                app.lastLoadedUrl());

        Bundle withMessage = new Bundle();
        withMessage.putString("M", "SIG_42_EURUSD down");
        withMessage.putString("C", "forex");
        BinarySignalPlugin.sendExtras(withMessage, "on_signal");
        assertEquals("javascript:window.plugins.BinarySignalPlugin.on_signal('{\"payload\":\"EURUSD down\",\"channel\":\"forex\"}');",
                app.lastLoadedUrl());
    }
}
