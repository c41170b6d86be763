/*
 * Receives Firebase data messages, reads the flat key-value payload as JSON and branches on
 * payload_type: a signal may raise a drawer notification or a sound plus an on-screen popup, a
 * payment confirmation launches MainActivity, and a chat message raises a drawer notification only
 * when the app is not reported in the foreground. Signal handling reads the preferences file
 * in.dradanor.binarysignal, which holds per-channel flags and an optional from_time/to_time
 * delivery window, and the same file stores the running notification id. After any branch, even
 * one that threw a caught JSONException or ParseException, the whole payload goes to
 * BinarySignalPlugin.sendJavascript with the action process_notification.
 */
package in.dradanor.binarysignalplugin;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welvanix.MainActivity;
import com.welvanix.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service used for receiving FCM messages. Depending on the payload type it shows signals,
 * opens the app or notifies about chat messages, and forwards every payload to the JavaScript side.
 */
public class FcmListenerService extends FirebaseMessagingService implements BinarySignalConstants {

    private static final String LOG_TAG = "FcmListenerService";


    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map data = message.getData();
        // Each data entry becomes a top-level key, so dotted names such as from.first_name used
        // below are literal keys, not nested objects.
        JSONObject payload_data = new JSONObject(data);
        try {
            // getString throws JSONException when payload_type is absent; the catch below only
            // prints it, so the payload still reaches JavaScript.
            String payload_type =  payload_data.getString("payload_type");
            Log.d(LOG_TAG, payload_type);
            final Intent mainActivityIntent = new Intent(this, MainActivity.class);
            if ("signal".equals(payload_type)) {
                processSignalData(payload_data);
            } else if ("payment_confirmation".equals(payload_type)) {
                // The service is not an Activity, so starting one from here needs
                // FLAG_ACTIVITY_NEW_TASK.
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainActivityIntent);
            } else if ("chat_message".equals(payload_type) && !BinarySignalPlugin.isInForeground()) {
                // A chat message that arrives while the app is in the foreground gets no
                // notification and is only forwarded to JavaScript.
                Intent contentIntent = new Intent(getApplicationContext(), ActivityXPTO.class);
                contentIntent.putExtra("chat_message", true);
                showDrawerNotification(payload_data.getString("from.first_name"), payload_data.getString("chat.message_small"), "agent", contentIntent);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // This runs after the try block, so it happens for every payload type, including unknown
        // ones.
        BinarySignalPlugin.sendJavascript(payload_data, "process_notification");
    }

    /**
     * Show the notification in the notification drawer
     *
     * @param title   Title of the notification
     * @param message Text for the notification
     * @param icon    "agent" selects the agent picture as large icon, anything else the app icon
     */
    private void showDrawerNotification(String title, String message, String icon, Intent contentIntent) throws JSONException {
        // Using the current time in milliseconds, cut to int, as request code gives each
        // PendingIntent its own code, so a later notification does not reuse an earlier pending
        // intent.
        final PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), contentIntent, 0);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
        Bitmap bm =  BitmapFactory.decodeResource(getResources(),  icon.equals("agent") ? R.drawable.agent_circle : R.drawable.appicon);
        notification.setLargeIcon(bm).setContentTitle(title).setContentText(message).setContentIntent(pIntent)
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).setPriority(Notification.PRIORITY_MAX)
                .setSmallIcon(R.drawable.icon);

        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("in.dradanor.binarysignal", Context.MODE_PRIVATE);
        // The id starts at 1 and is incremented after each notify, so each notification gets a new
        // id and none replaces an earlier one; the first call posts id 1 and stores 2.
        Integer nid = sharedpreferences.getInt("nid", 1);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(nid, notification.build());

        nid++;
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("nid", nid);
        // commit writes synchronously, so the next message reads the incremented id.
        editor.commit();
    }


    private void processSignalData(JSONObject payload_data) throws JSONException, ParseException {
        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("in.dradanor.binarysignal", Context.MODE_PRIVATE);
        String payload_type = payload_data.getString("payload_type");
        Log.d(LOG_TAG, payload_type);
        // Only signals of type FIRST are acted on; any other type leaves this method with no
        // effect.
        String type = payload_data.getString("type");
        if ("FIRST".equals(type)) {
            String channel = payload_data.getString("channel");
            String is_fav = sharedpreferences.getString(channel, "");
            Log.d(LOG_TAG, type);
            String to_time = sharedpreferences.getString("to_time", "");
            String from_time = sharedpreferences.getString("from_time", "");
            Log.d(LOG_TAG, from_time + "-" + to_time);

            // The window applies only when both bounds are stored; if either is empty every time
            // passes. A malformed bound makes parsing throw ParseException, which the caller
            // catches, so no notification or popup appears.
            Boolean time_check = true;
            if (!"".equals(to_time) && !"".equals(from_time)) {
                time_check = isTimeBetweenTwoTime(from_time, to_time);
            }
            // A channel with no stored entry counts as favourite through the default "true"; any
            // stored value other than "true" suppresses the signal.
            Boolean is_favourit = sharedpreferences.getString(channel, "true").equals("true");
            if (time_check && is_favourit) {
                if (is_fav.equals("true") || is_fav.equals("")) {
                    String message = payload_data.getString("message");
                    // In the background the user gets a drawer notification titled with the group;
                    // in the foreground only the notification sound plays. The popup is requested
                    // in both cases.
                    if (!BinarySignalPlugin.isInForeground()) {
                        Intent contentIntent = new Intent(getApplicationContext(), MainActivity.class);
                        showDrawerNotification(payload_data.getString("group"), payload_data.getString("message"), "app_icon", contentIntent);
                    } else {
                        play_sound();
                    }
                    showPopup(this, message);
                }
            }
        }
    }

    /**
     * Play the default notification sound
     *
     **/
    private void play_sound() {
        // The broad catch keeps a sound failure from stopping signal processing, so showPopup
        // still runs.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check whether the current time of day lies strictly between two HH:mm:ss times
     *
     **/
    private boolean isTimeBetweenTwoTime(String from, String to) throws ParseException {
        // Parsing only HH:mm:ss puts every value on the same base day, and the current time is
        // formatted and re-parsed to match, so the comparisons see time of day only. With from
        // 09:00:00, to 17:00:00 and now 12:30:00, from is before now and to is after it, so the
        // result is true.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date date_from = formatter.parse(from);
        Date date_to = formatter.parse(to);
        Calendar cal = Calendar.getInstance();
        String dateNow = formatter.format(cal.getTime());
        Date current = formatter.parse(dateNow);
        // Both bounds are exclusive, so a signal at exactly from or to is dropped. A window that
        // wraps midnight, such as 22:00:00 to 06:00:00, matches after from or before to.
        if (date_from.after(date_to) ? (date_from.before(current) || date_to.after(current))
                : (date_from.before(current) && date_to.after(current))) {
            System.out.println("Yes time between");
            return true;
        }
        return false;
    }

    private void showPopup(final Context contextArg, final String messageArg) {
        // onMessageReceived runs off the main thread, so the dialog is built in a Handler bound to
        // the main looper; sendEmptyMessage(1) posts one message whose what value is not read.
        new Handler(Looper.getMainLooper()) {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void handleMessage(Message message) {
                final LayoutInflater li = (LayoutInflater) contextArg.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = li.inflate(R.layout.dialog_view, null);
                TextView messageTextView = view.findViewById(R.id.messageTextView);
                messageTextView.setText(messageArg);
                // Not cancelable, so only the two buttons below close it.
                final AlertDialog alertDialog = new AlertDialog.Builder(contextArg)
                        .setView(view)
                        .setCancelable(false)
                        .create();
                Button okButton = view.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                        // OK closes the dialog and opens MainActivity, with NEW_TASK because
                        // contextArg is the service.
                        final Intent mainActivityIntent = new Intent(contextArg, MainActivity.class);
                        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        contextArg.startActivity(mainActivityIntent);
                    }
                });
                Button cancelButton = view.findViewById(R.id.cancelButton);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                    }
                });
                // A dialog on a service context has no activity window, so it is typed as a system
                // alert window to appear over other apps.
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    alertDialog.show();
                } else {
                    // From Android M on the overlay permission is required; without it the dialog
                    // is never shown and nothing is reported.
                    if (Settings.canDrawOverlays(contextArg)) {
                        alertDialog.show();
                    }
                }
            }
        }.sendEmptyMessage(1);
    }
}
