package net.ralleria.smartpush.smartpushlibrary.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;

import net.ralleria.smartpush.smartpushlibrary.utils.SmartPushHttpDownloadUtility;

import org.json.JSONException;

/**
 * Base service for Firebase Cloud Messaging. Apps subclass it and override onMessageReceived(Map)
 * to act on the data payload.
 */
public class SmartPushFirebaseListenerService extends FirebaseMessagingService {

    public SmartPushFirebaseListenerService() {
    }

    /**
     * Called when message is received.
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // There are two types of messages data messages and notification messages. Data messages are handled here
        Map<String, String> data = remoteMessage.getData();
        // Only the data map is passed on. Any notification part of the RemoteMessage does not
        // reach the override.
        onMessageReceived(data);
    }

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
    }

    /**
     * Persist token to third-party servers.
     */
    private void sendRegistrationToServer(String token) {
        // Failures are only printed. Nothing is retried and the caller is not told.
        try {
            // The boolean result is ignored, so a reply other than 200 or 201 also goes unnoticed
            // here.
            SmartPushHttpDownloadUtility.registerToServer(token);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to override to manage your message data
     * example of usage : to show you notification
     * @param data
     */
    public void onMessageReceived(Map<String, String> data) {
        // Override Method
    }
}
