/*
 * Holds the library's configuration in static fields that setAllDatas fills and that the JSON
 * builder and HTTP utility read, so setAllDatas must run before any server call. Until then the
 * getters return null, or false for isProd. It also derives the per-day registration secret and
 * keeps a notification counter in SharedPreferences. sendCustomNotification advances that counter
 * and uses its value as both the notification ID and the PendingIntent request code.
 * sendReadNotification reports a read to the server on a background AsyncTask, so the network call
 * stays off the calling thread.
 */
package net.ralleria.smartpush.smartpushlibrary.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.ralleria.smartpush.smartpushlibrary.services.SmartPushFirebaseListenerService;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;

public class SmartPushUtils{

    // LOG TAG
    private final static String TAG = "SmartPushUtils";

    // Date format
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /*
     * Request code Google Play Service
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /*
     * URL Smart Push
     */
    private static String urlDev;
    private static String urlProd;
    /**
     * Chooses urlProd when true and urlDev when false, in both server calls.
     */
    private static boolean prod;
    /*
     * Params android
     */
    private static String locale;
    private static String version;
    // Permit to know if is form factor : Smartphone / Tablette
    private static String formFactor;
    /*
     * Params Device
     */
    private static String appID;
    private static String appVersion;
    private static String senderID;
    private static String deviceID;
    /**
     * Sent as the "type" field of the registration body.
     */
    private static String type;
    /*
     * Params App
     */
    private static String login;
    /**
     * Together with login, forms the Basic Authorization header of the read-tracking request.
     */
    private static String password;

    /*
     * Methods
     */

    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        // Any result other than SUCCESS returns false. When the user can resolve the problem, the
        // dialog is shown with PLAY_SERVICES_RESOLUTION_REQUEST as its request code, so the
        // activity can recognise the outcome in its result callback.
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Build secret from date & device ID & TokenID
     * @param deviceID
     * @param tokenID
     * @return
     */
    public static String buildSecret(String deviceID, String tokenID) {
        // Hex of the MD5 of today's date as yyyy-MM-dd in the default time zone, directly followed
        // by the device ID and the token with no separators. The result is 32 lowercase hex
        // characters and changes when the local date changes. A null argument is concatenated as
        // "null".
        char[] secret = Hex.encodeHex(DigestUtils.md5(dateFormat.format(new Date()) + deviceID + tokenID));
        return new String(secret);
    }

    /**
     * Allow set all datas
     * @param locale
     * @param type
     * @param applicationVersion
     * @param appID
     * @param version
     * @param deviceID
     * @param urlDev
     * @param urlProd
     * @param isProd
     * @param login
     * @param password
     */
    public static void setAllDatas(String senderID, String locale, String type, String applicationVersion, String appID, String version, String deviceID, String formFactor, String urlDev, String urlProd, boolean isProd, String login, String password){
        // Overwrites every configuration field; nothing is validated, and setFormFactor is the
        // only other setter.
        SmartPushUtils.locale = locale;
        SmartPushUtils.type = type;
        SmartPushUtils.appID = appID;
        SmartPushUtils.appVersion = applicationVersion;
        SmartPushUtils.version = version;
        SmartPushUtils.deviceID = deviceID;
        SmartPushUtils.formFactor = formFactor;
        SmartPushUtils.urlDev = urlDev;
        SmartPushUtils.urlProd = urlProd;
        SmartPushUtils.prod = isProd;
        SmartPushUtils.senderID = senderID;
        SmartPushUtils.login = login;
        SmartPushUtils.password = password;
    }

    /**
     * Update or create notification counter (or ID number counter)
     * @param context
     */
    public static void createUpdateCntNotification(Context context){
        long oldCnt;

        SharedPreferences pref = context.getSharedPreferences(SmartPushQuickstartPreferences.PREFS, Context.MODE_PRIVATE);

        // A missing key reads as -1, which marks the first run.
        oldCnt = pref.getLong(SmartPushQuickstartPreferences.CNT_NOTIFICATION, -1);

        // The first call stores 0 and each later call adds one (0, 1, 2, ...). apply updates the
        // in-memory preferences at once and writes to disk later, so a read made right after this
        // call already sees the new value.
        if (oldCnt != -1) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(SmartPushQuickstartPreferences.CNT_NOTIFICATION, ++oldCnt);
            editor.apply();
        } else {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(SmartPushQuickstartPreferences.CNT_NOTIFICATION, 0);
            editor.apply();
        }
    }

    /**
     * Class allow us to send http request asynchronously
     */
    private static class HttpRequest extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        /**
         * Runs the read-tracking request off the main thread: params[0] is the id name and
         * params[1] is the id. Exceptions are logged, and the boolean result and the returned
         * string are not used.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                SmartPushHttpDownloadUtility.sendReadNotificationToServer(params[0], params[1]);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "Executed";
        }
        @Override
        protected void onPostExecute(String result) {
        }
        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Tracks the read of the notification on the server
     * @param intent    -> contains the key-value to track
     */
    public static void sendReadNotification(Intent intent) {
        // Reads the "key" and "value" string extras. If either is absent it arrives as null, and
        // sendReadNotificationToServer returns false without sending anything.
        if (intent != null && intent.getExtras() != null) {
            new HttpRequest().execute(intent.getStringExtra("key"), intent.getStringExtra("value"));
        }
    }

    /**
     * Create & send push notification
     * @param firebaseListenerService
     * @param classToActivate
     * @param body
     * @param title
     * @param smallIconId
     * @param colorId
     * @param additionalData
     */
    public static void sendCustomNotification(SmartPushFirebaseListenerService firebaseListenerService, Class classToActivate, String body, String title, int smallIconId, int colorId,
                                              HashMap<String, String> additionalData, String channelId) {
        // Same preferences file as createUpdateCntNotification, read through a different context,
        // so both see the same counter.
        SharedPreferences pref = firebaseListenerService.getSharedPreferences(SmartPushQuickstartPreferences.PREFS, Context.MODE_PRIVATE);

        // Create or update the cnt of notification we received
        SmartPushUtils.createUpdateCntNotification(firebaseListenerService.getApplicationContext());

        // Every additionalData entry becomes a string extra of the activity intent; entries named
        // "key" and "value" are the ones that sendReadNotification later reads from the delivered
        // intent. A null map throws here.
        Intent intent = new Intent(firebaseListenerService, classToActivate);
        for (String key : additionalData.keySet()) {
            intent.putExtra(key, additionalData.get(key));
        }
        // If the target activity is already on top, it receives this intent through onNewIntent
        // instead of being created again.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The counter, just advanced above, serves as the request code, so each notification gets
        // its own PendingIntent and the extras of one do not replace another's. FLAG_ONE_SHOT lets
        // the intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(firebaseListenerService, (int) pref.getLong(SmartPushQuickstartPreferences.CNT_NOTIFICATION, -1), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Sound Notification
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Create notification builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(firebaseListenerService, channelId)
                .setSmallIcon(smallIconId)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setColor(ContextCompat.getColor(firebaseListenerService, colorId))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) firebaseListenerService.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Using the same counter value as the notification ID means a new notification is
            // added instead of replacing the previous one: the first gets ID 0, the next 1, and so
            // on. The long is narrowed to int.
            notificationManager.notify((int) pref.getLong(SmartPushQuickstartPreferences.CNT_NOTIFICATION, -1), notificationBuilder.build());
        }
    }

    /**
     * Getter and Setter
     */
    public static String getAppID() {
        return appID;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getDeviceID() {
        return deviceID;
    }

    public static String getLocale() {
        return locale;
    }

    public static boolean isProd() {
        return prod;
    }

    public static String getType() {
        return type;
    }

    public static String getUrlDev() {
        return urlDev;
    }

    public static String getUrlProd() {
        return urlProd;
    }

    public static String getVersion() {
        return version;
    }

    public static String getSenderID() {
        return senderID;
    }

    public static String getLogin() {
        return login;
    }

    public static String getPassword() {
        return password;
    }

    public static String getFormFactor() {
        return formFactor;
    }

    /**
     * Lets the form factor change after setAllDatas; the next registration body picks up the new
     * value.
     */
    public static void setFormFactor(String formFactor) {
        SmartPushUtils.formFactor = formFactor;
    }
}
