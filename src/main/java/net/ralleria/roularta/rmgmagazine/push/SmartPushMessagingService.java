/*
 * Handles incoming FCM push messages by reading the data map and choosing one of two paths. A
 * message with no alert text counts as silent and schedules a DownloadBackgroundWorker run through
 * WorkManager. A message with alert text shows a custom notification that opens HomeActivity, but
 * only when the user's notification preference is on. Any deep-link key and value found in the
 * data travel with that notification as extras.
 */
package net.ralleria.roularta.rmgmagazine.push;

import android.util.Log;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.smartpush.smartpushlibrary.services.SmartPushFirebaseListenerService;
import net.ralleria.smartpush.smartpushlibrary.utils.SmartPushUtils;

public class SmartPushMessagingService extends SmartPushFirebaseListenerService {

    private static final String TAG = "MySmartPushGcm";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        sendNotification(message.getData());
    }

    /**
     * Create and show a custom notification, or schedule a background download for a silent push
     *
     */
    private void sendNotification(Map<String, String> message) {
        Log.i(TAG, "FCM message: " + message.toString());
        // Key value to give to HomeActivity
        String privateKeyValue = null;
        String privateValue = null;
        // Every key containing "article", "opinion" or "url" overwrites the previous match, so
        // with several matches the last one in the map's iteration order wins. With no match, both
        // values stay null and go into the extras as null.
        for(String key : message.keySet()){
            if(key.contains("article") || key.contains("opinion") || key.contains("url")){
                // Set new key value
                privateKeyValue = key;
                privateValue = message.get(key);
            }
        }
        // A missing or empty "alert" marks a silent push, which never shows a notification, even
        // when notifications are enabled.
        if (message.get("alert") == null || message.get("alert").equals("")){
            // silent push
            // Assuming user is logged in. If not, this will not have any impact
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // The CONNECTED constraint makes WorkManager hold the request until a network is
            // available. The worker itself then checks login.
            OneTimeWorkRequest oneTimeWorkRequest =
                    new OneTimeWorkRequest.Builder(DownloadBackgroundWorker.class)
                            .setConstraints(constraints)
                            .build();
            WorkManager.getInstance(getApplicationContext()).enqueue(oneTimeWorkRequest);
        } else {
            // With the preference off, an alert push does nothing at all: it shows no notification
            // and schedules no download.
            if (SharedPreferencesManager.getNotificationsPreference(getApplicationContext())) {
                HashMap<String, String> messageMap = new HashMap<>();
                messageMap.put("key", privateKeyValue);
                messageMap.put("value", privateValue);
                messageMap.put("message", message.get("alert"));
                messageMap.put("refresh", "true");
                // The read receipt names the message by its request id (SmartPushUtils.sendReadNotification).
                messageMap.put("bulkRequestId", message.get("bulkRequestId"));
                messageMap.put("messageRequestId", message.get("messageRequestId"));
                Log.i(TAG, "key, value: " + privateKeyValue + ", " + privateValue);

                // The small icon is looked up by resource name at runtime. getIdentifier returns 0
                // when no drawable of that name exists in the package.
                SmartPushUtils.sendCustomNotification(this, HomeActivity.class,
                        message.get("alert"), getString(R.string.notification_title),
                        getResources().getIdentifier("LV".toLowerCase(), "drawable", getPackageName()),
                        R.color.colorPrimary, messageMap, "roularta_channel_id");
            }
        }
    }
}
