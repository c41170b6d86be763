/*
 * Cordova plugin that connects the web app to native features. These cover Firebase topic
 * subscription, the stored push token, a private shared-preferences file, REST calls that report
 * user activity and login counts, overlay-permission checks, and a welcome dialog on first login.
 * Most actions run on Cordova's thread pool and answer through their CallbackContext. Static
 * fields hold the Cordova interface, the current web view and a foreground flag. These let static
 * sendExtras and sendJavascript, which other components such as the token service call, push
 * events into the page. Extras that arrive before any web view is known are cached and sent on the
 * next execute call.
 */
package in.dradanor.binarysignalplugin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.welvanix.R;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinarySignalPlugin extends CordovaPlugin implements BinarySignalConstants {
    public static final String LOG_TAG = "BinarySignalPlugin";
    /**
     * Static so that the static sendJavascript and the welcome dialog's timer thread can reach the
     * activity's UI thread.
     */
    private static CordovaInterface sCordova;
    private static AppEventsLogger logger;
    private String DEV_API_URL = "https://dev-api.example/api/";
    private String Live_API_URL = "https://live-api.example/api/";
    private String API_URL;
    /**
     * Assigned on every execute call and cleared in onDestroy. While it is null, isActive returns
     * false, sendExtras caches, and sendJavascript drops its message.
     */
    private static CordovaWebView gWebView;
    /**
     * Set from user_activity's "online" key, forced true by saveCurrentState, and reset to false
     * in onDestroy.
     */
    private static boolean gForeground = false;                 // IS APP IN FOREGROUND
    /**
     * Holds only one pending bundle and action. A second sendExtras before a web view attaches
     * overwrites the first one.
     */
    private static Bundle gCachedExtras = null;
    private static String gCachedAction = null;
    /**
     * Overwritten by each execute call, so it always refers to the most recent request.
     */
    private CallbackContext callback = null;
    /**
     * Built by show_welcome and scheduled by login_count. show_welcome must therefore run first,
     * or schedule receives the previous task or null.
     */
    TimerTask timerTask;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Only the exact string "true" selects the live API base; any other value selects the dev
        // base.
        String appislive = getApplicationContext().getResources().getString(R.string.appislive);
        Log.d("IS_LIVE", appislive);
        if(appislive.equals("true")) {
            API_URL = Live_API_URL;
        }else{
            API_URL = DEV_API_URL;
        }
        super.initialize(cordova, webView);
        sCordova = cordova;
        // The SDK is initialised before activateApp and newLogger use it. The static logger is
        // later used by saveCurrentState.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp((Application)  this.cordova.getActivity().getApplicationContext());
        logger = AppEventsLogger.newLogger(this.cordova.getActivity().getApplicationContext());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the web view here makes later sendExtras calls cache their data instead of
        // sending it.
        gForeground = false;
        gWebView = null;
    }

    private Context getApplicationContext() {
        return this.cordova.getActivity().getApplicationContext();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        boolean result = true;
        callback = callbackContext;
        // gWebView is set before the cache flush, so sendExtras sends the cached extras straight
        // to the page instead of caching them again. Clearing the cache afterwards means they are
        // delivered only once.
        gWebView = this.webView;
        if (gCachedExtras != null) {
            sendExtras(gCachedExtras, gCachedAction);
            gCachedExtras = null;
        }
        // Both actions synchronously return the push token that FcmInstanceIDListenerService
        // stored.
        if (action.equals("init") || action.equals("getRefreshToken")) {
            getRefreshToken(callbackContext);
        } else if (action.equals("subscribeTopic")) {
            final String channel = args.get(0).toString();
            subscribeTopic(channel,callbackContext);
        } else if (action.equals("unsubscribeTopic")) {
            final String channel = args.get(0).toString();
            unsubscribeTopic(channel,callbackContext);
        } else if (action.equals("saveTimePrefrence")) {
            // args[0] is a JSON-encoded string. A malformed string throws JSONException out of
            // execute before any background work starts.
            final JSONObject data = new JSONObject(args.getString(0));
            saveTimePrefrence(data,callbackContext);
        } else if (action.equals("saveCurrentState")) {
            final JSONObject data = new JSONObject(args.getString(0));
            saveCurrentState(data,callbackContext);
        } else if (action.equals("saveFavourite")) {
            final JSONObject data = new JSONObject(args.getString(0));
            saveFavourite(data,callbackContext);
        } else if(action.equals("check_overlay_permission")){
            // Settings.canDrawOverlays exists only from API 23. Older versions grant the overlay
            // permission at install time, so they report "true".
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getApplicationContext())) {
                    callbackContext.success("false");
                } else {
                    callbackContext.success("true");
                }
            }else{
                callbackContext.success("true");
            }
        } else if(action.equals("overlay_permission")){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getApplicationContext())) {
                    // Opens the system overlay-settings screen for this package. The callback gets
                    // no result on this path; the state can be read afterwards with
                    // check_overlay_permission.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                    this.cordova.getActivity().startActivity(intent);
                } else {
                    callbackContext.success("true");
                }
            } else {
                callbackContext.success("true");
            }
        } else if(action.equals("login_count")){
            Integer user_id = args.getInt(0);
            login_count(user_id,callbackContext);
        } else if(action.equals("set_prefs")){
            final JSONObject data = new JSONObject(args.getString(0));
            set_prefs(data,callbackContext);
        } else if(action.equals("user_activity")){
            // This action takes the user id at index 0 and a JSON-encoded activity object at index
            // 1.
            final JSONObject data = new JSONObject(args.getString(1));
            final String user_id = args.getString(0);
            user_activity(user_id, data,callbackContext);
        } else {
            // Returning false tells Cordova the action is unknown.
            result = false;
        }
        return result;
    }

    /**
     * Sends each key of data as a query parameter payload[key] with a URI-encoded value, followed
     * by user_id. For example, user "42" with {"online":1} produces
     * "&payload[online]=1&user_id=42" after the token parameter. Parameter order follows
     * data.keys(). If the response lacks a success field, a JSONException fires the error
     * callback.
     */
    private void user_activity(final String user_id, final JSONObject data,final CallbackContext callbackContext) {

        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String Payload = "";
                    Iterator<?> keys = data.keys();
                    while( keys.hasNext() ) {
                        String key = (String) keys.next();
                        Payload += "&payload["+key+"]=" + Uri.encode(data.get(key).toString());
                        if(key.equals("online")){
                            // The foreground flag becomes true only when the "online" value's
                            // string form is exactly "1"; any other value clears it.
                            gForeground = data.get(key).toString().equals("1");
                        }
                    }
                    RestClient client = new RestClient();
                    String params = Payload + "&user_id=" + user_id;
                    String url = API_URL + "users/updateUserActivity.json?token=YOUR_API_TOKEN" + params;
                    Log.d("UserActivity", url);
                    JSONObject response = client.request(url);
                    String Success = response.getString("success");
                    Log.d("UserActivity", Success);
                    callbackContext.success("User Activity Saved");
                } catch (JSONException e) {
                    callbackContext.error("Error: User Activity not saved.");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stores every key of data as a string in the plugin's preferences file. If a JSONException
     * stops the loop, the keys already put are still committed and success is still reported.
     */
    private void set_prefs(final JSONObject data, final CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Iterator<?> keys = data.keys();
                SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("in.dradanor.binarysignal", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                try {
                    while( keys.hasNext() ) {
                        String key = (String) keys.next();
                        editor.putString(key, data.get(key).toString());
                        if(key.equals("email")){
                            // The "email" value is also handed to Crashlytics as the user email.
                            Crashlytics.setUserEmail(data.get(key).toString());
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
                editor.commit();
                callbackContext.success("Prefs Saved");
            }
        });
    }

    /**
     * Reads the stored login counter, which defaults to 0, increments it and commits it before
     * reporting the new value to the backend. The local count therefore advances even if the
     * request fails. For example, on the first call the count is 0, so the welcome dialog is
     * scheduled, 1 is stored and "&count=1" is sent.
     */
    private void login_count(final Integer user_id, final CallbackContext callbackContext) {

        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("in.dradanor.binarysignal", Context.MODE_PRIVATE);
                Integer count = sharedpreferences.getInt("login_count", 0);
                if(count == 0){
                    // show_welcome only builds timerTask. The Timer then runs it on its own thread
                    // 10 000 ms later.
                    show_welcome();
                    Timer timer = new Timer();
                    timer.schedule(timerTask, 10*1000);
                }
                SharedPreferences.Editor editor = sharedpreferences.edit();
                count += 1;
                editor.putInt("login_count", count);
                editor.commit();
                try {
                    RestClient client = new RestClient();
                    String params = "&count="+count.toString()+"&user_id="+user_id.toString();
                    String url = API_URL + "users/setLoginCount.json?token=YOUR_API_TOKEN" + params;
                    Log.d("LoginCount", url);
                    JSONObject response = client.request(url);
                    String Success = response.getString("success");
                    Log.d("LoginCount", Success);
                    callbackContext.success("true");
                } catch (JSONException e) {
                    callbackContext.error("Error: Login count not saved.");
                    e.printStackTrace();
                }
            }
        });
    }

    private void subscribeTopic(final String channel, final CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Success is reported as soon as the subscription request is issued, without
                // waiting for the Task that Firebase returns.
                FirebaseMessaging.getInstance().subscribeToTopic(channel);
                callbackContext.success("Subscribed to " + channel);
            }
        });
    }

    private void unsubscribeTopic(final String channel, final CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(channel);
                callbackContext.success("Subscribed to" + channel);
            }
        });
    }

    /**
     * Runs on the calling thread and returns the token saved under registration_id, or "" if no
     * token has been stored yet.
     */
    private void getRefreshToken(CallbackContext callbackContext) {
        Context context = getApplicationContext();
        SharedPreferences sharedpreferences = context.getSharedPreferences("in.dradanor.binarysignal", Context.MODE_PRIVATE);
        String registration_id = sharedpreferences.getString("registration_id", "");
        callbackContext.success(registration_id);
    }

    /**
     * Writes each favourite as a string into the same preferences file as all other settings, so
     * its keys share one namespace. A key whose getString throws is skipped and not counted. For
     * example, {"a":"x","b":"y"} reports "Total 2 favourites saved in prefs."
     */
    private void saveFavourite(final JSONObject favourite, final CallbackContext callbackContext) throws JSONException {
        this.cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("in.dradanor.binarysignal", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                String value;
                Iterator<?> keys = favourite.keys();
                int count = 0;
                while( keys.hasNext() ) {
                    String key = (String)keys.next();
                    try {
                        value = favourite.getString(key);
                        editor.putString(key, value);
                        count += 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                editor.commit();
                callbackContext.success(String.format("Total %d favourites saved in prefs.", count));
            }
        });

    }

    private void saveTimePrefrence(final JSONObject data, final CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("in.dradanor.binarysignal", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                try {
                    // Both "to" and "from" are required. If either is missing, the exception is
                    // thrown before commit, so neither time is saved.
                    editor.putString("to_time",data.getString("to"));
                    editor.putString("from_time",data.getString("from"));
                    editor.commit();
                    callbackContext.success("Time prefrence saved.");
                } catch (JSONException e) {
                    callbackContext.error("Error: Time prefrence not saved.");
                    e.printStackTrace();
                }

            }
        });

    }

    private void saveCurrentState(final JSONObject data, final CallbackContext callbackContext) {

        // Set on the calling thread, so the flag is already true before the background write runs.
        gForeground = true;
        this.cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("in.dradanor.binarysignal", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                try {
                    Bundle params = new Bundle();
                    params.putString("name", data.getString("current_state"));
                    // Logs a "Visited Page" event named after the state. This relies on logger
                    // having been created in initialize.
                    logger.logEvent("Visited Page", params);
                    editor.putString("current_state",data.getString("current_state"));
                    editor.commit();
                    callbackContext.success("Time prefrence saved.");
                } catch (JSONException e) {
                    callbackContext.error("Error: Time prefrence not saved.");
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Only builds the task and does not run it; login_count schedules it. When it runs, it fetches
     * welcome HTML for the user_id stored in preferences and then shows the dialog on the UI
     * thread. If the fetch fails, the message stays "" and an empty dialog is still shown.
     */
    public void show_welcome(){
        timerTask = new TimerTask() {
            @Override
            public void run() {
                String welcome_message = "";
                try {
                    SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("in.dradanor.binarysignal", Context.MODE_PRIVATE);
                    String user_id = sharedpreferences.getString("user_id","");
                    RestClient client = new RestClient();
                    String url = API_URL+"pages/getWelcome.json?token=YOUR_API_TOKEN&user_id="+user_id;
                    Log.d("WelcomeProcessor",url);
                    JSONObject response = client.request(url);
                    welcome_message = response.getString("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String finalWelcome_message = welcome_message;
                // Dialog and view work must run on the UI thread, while this code runs on the
                // Timer thread.
                sCordova.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final Activity act = BinarySignalPlugin.this.cordova.getActivity();
                        LayoutInflater inflater = act.getLayoutInflater();
                        View layout = inflater.inflate(R.layout.custom_dialog, null);
                        final Dialog dialog = new Dialog(act);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        // Not cancelable, so the back key and outside taps do not close it; only
                        // the chat button dismisses it.
                        dialog.setCancelable(false);
                        WebView html_holder = layout.findViewById(R.id.dynamic_welcome_message);
                        WebSettings webSettings = html_holder.getSettings();
                        webSettings.setJavaScriptEnabled(true);
                        dialog.setContentView(layout);
                        html_holder.loadData(finalWelcome_message,"text/html","utf-8");
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        params.height = WindowManager.LayoutParams.MATCH_PARENT;
                        dialog.getWindow().setAttributes(params);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80000000")));
                        dialog.show();
                        Button chat_button = layout.findViewById(R.id.open_chat);
                        chat_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    JSONObject data = new JSONObject();
                                    data.put("page", "dashboard.support");
                                    // Calls the page's go_to_page handler with
                                    // {"page":"dashboard.support"} before the dialog closes.
                                    sendJavascript(data, "go_to_page");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                dialog.cancel();
                            }
                        });
                        chat_button.bringToFront();
                    }


                });
            }
        };
    }

    /*
     * Used to determine of your application is currently in the foreground
     */
    public static boolean isInForeground()
    {
        // Returns whatever user_activity, saveCurrentState or onDestroy last stored.
        return gForeground;
    }

    /* *
     * Tests if someone has hooked up with push notifications plugin. If they
     * have not that application will not be active
     */
    public static boolean isActive()
    {
        return (gWebView != null);
    }

    /* *
     * Send an xxxEvent with the provided extras on the bundle. If no web view
     * is attached yet, the extras are cached and sent when one attaches.
     */
    public static void sendExtras(Bundle extras, String action)
    {
        // Null extras are ignored and do not replace a cached bundle.
        if (extras != null)
        {
            if (gWebView != null)
                sendJavascript(convertBundleToJson(extras), action);
            else {
                Log.v(LOG_TAG, "sendExtras: caching extras to send at a later time.");
                gCachedExtras = extras;
                gCachedAction = action;
            }
        }
    }

    /**
     * Builds {"payload": ..., "channel": ...}. The payload comes from the "P" extra when it is
     * present, otherwise from the "M" extra. "channel" is added only when a "C" extra exists.
     * Returns null if a JSONException occurs.
     */
    private static JSONObject convertBundleToJson(Bundle extras)
    {
        JSONObject json;
        try {
            json = new JSONObject();
            if(extras.containsKey("P")) {
                json.put("payload", extras.getString("P"));
            }else{
                // payload is the part of the message after the second underscore
                String data = extras.getString("M");
                int start_index = data.indexOf("_");
                // If "M" has fewer than two underscores, the second index is -1, so substring(0)
                // keeps the whole string. For example, "a_b_rest" has underscores at 1 and 3 and
                // gives "rest", while "ab" gives "ab".
                int second_start_index = data.indexOf("_",start_index+1);
                data = data.substring(second_start_index+1);
                json.put("payload", data);
            }
            if(extras.containsKey("C")) {
                json.put("channel", extras.getString("C"));
            }
            Log.v(LOG_TAG, "extrasToJSON: " + json.toString());
        }

        catch( JSONException e)
        {
            Log.e(LOG_TAG, "extrasToJSON: JSON exception");
            json = null;
        }
        return json;
    }

    /* *
     * Calls the given method of window.plugins.BinarySignalPlugin in the web
     * view, passing the json object as a string argument.
     */
    public static void sendJavascript(final JSONObject _json, final String action)
    {
        try {
            // escaped so the JSON stays inside the single-quoted string literal
            String arg = _json.toString().replace("\\", "\\\\").replace("'", "\\'");
            // For example, action "go_to_page" with {"page":"x"} produces
            // window.plugins.BinarySignalPlugin.go_to_page('{"page":"x"}');.
            final String send = String.format("window.plugins.BinarySignalPlugin.%s('%s');", action, arg);
            Log.v(LOG_TAG, "sendJavascript: " + send);
            if (gWebView != null){
                // Callers include timer, thread-pool and service threads, so loading the script is
                // posted to the UI thread. With no web view, the message is dropped rather than
                // cached.
                sCordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gWebView.loadUrl("javascript:" + send);
                    }
                });
            }

        } catch (Exception e1) {
            // Any failure, including a null JSON object, is only logged.
            Log.e(LOG_TAG, "sendJavascript: JSON exception");
        }
    }
}
