/*
 * Cordova launch activity that clears every notification the app has posted each time it is
 * created. It then picks the start page from the launching intent: chat-message intents open the
 * web app's support route, and all others load the configured launchUrl.
 */
package in.dradanor.binarysignalplugin;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.CordovaActivity;

public class ActivityXPTO extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("NotificationClicked", "TRUE");
        // super.onCreate runs before loadUrl because CordovaActivity reads its config there, and
        // that config sets launchUrl.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        if((intent.hasExtra("payload_type") && intent.getStringExtra("payload_type").equals("chat_message")) || intent.hasExtra("chat_message")){
            // open the support page for chat notifications
            super.loadUrl("file:///android_asset/www/index.html#/support");
        } else {
            super.loadUrl(launchUrl);
        }
    }


}
