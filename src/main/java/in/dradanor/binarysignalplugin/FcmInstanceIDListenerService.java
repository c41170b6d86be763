/*
 * When Firebase issues a new push token, stores it under registration_id in the plugin's
 * preferences file, where the plugin's init and getRefreshToken actions read it. It then sends a
 * refresh_token_ready event with the token to the page. If no web view is attached, that event is
 * dropped, but the stored token stays available.
 */
package in.dradanor.binarysignalplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmInstanceIDListenerService extends FirebaseInstanceIdService implements BinarySignalConstants {

    public static final String LOG_TAG = "InsIdService";

    @Override
    public void onTokenRefresh()
    {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(LOG_TAG, "Refreshed token: " + refreshedToken);

        Context context = getApplicationContext();
        SharedPreferences sharedpreferences = context.getSharedPreferences("in.dradanor.binarysignal", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("registration_id",refreshedToken);
        editor.commit();
        try
        {
            JSONObject data = new JSONObject();
            data.put("token", refreshedToken);
            BinarySignalPlugin.sendJavascript(data, "refresh_token_ready");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
