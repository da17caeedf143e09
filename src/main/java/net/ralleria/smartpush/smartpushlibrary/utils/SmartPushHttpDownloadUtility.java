/*
 * Sends JSON bodies to the SmartPush server over HttpURLConnection. One method registers the
 * device's Firebase token, and the other reports that a notification was read. Both take the base
 * URL from SmartPushUtils according to its prod flag, write the body as UTF-8, count only HTTP 200
 * or 201 as success, and return false on any other status or on an IOException raised while
 * sending. Errors raised before the request is sent, from building the body, the URL or the
 * connection, are thrown to the caller instead. The status of the last request is kept in a static
 * field shared by both methods.
 */
package net.ralleria.smartpush.smartpushlibrary.utils;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartPushHttpDownloadUtility {

    // Tag
    public final static String TAG = "SmartPushLibHttpUtility";

    // 9999 int random never used
    private static int responseCode = 9999;

    /**
     * Register current device on server & AS
     * @param registrationToken
     * @return
     * @throws IOException
     * @throws JSONException
     */
    public static boolean registerToServer(String registrationToken) throws IOException, JSONException {
        // Resetting the shared status first means a request that fails before any response leaves
        // the marker value in place rather than the previous request's code.
        responseCode = 9999;

        JSONObject jsonParam = SmarPushJson.buildJsonObjectRegister(registrationToken);
        // The base URL is joined to the path with no separator, so it must end with a slash: base
        // "B/" gives "B/register/new?secret=" followed by the 32-character hex secret. That secret
        // is derived from the current day, the device ID and this token.
        String urlParam = String.format("%sregister/new?secret=%s", SmartPushUtils.isProd() ? SmartPushUtils.getUrlProd() : SmartPushUtils.getUrlDev() , SmartPushUtils.buildSecret(SmartPushUtils.getDeviceID(), registrationToken));

        URL url = new URL(urlParam);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Output must be enabled before getOutputStream can be used, and the method and headers
        // must be set before that call, because opening the stream sends the request line and
        // headers.
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");

        OutputStream out = null;
        try {

            out = urlConnection.getOutputStream();
            out.write(jsonParam.toString().getBytes("UTF-8"));
            out.flush();

            urlConnection.connect();

            // getResponseCode blocks until the server answers; only the status and message are
            // used, and the response body is never read.
            responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                Log.d(TAG, "Registration success");
            } else {
                Log.e(TAG, "Registration failed: code <" + responseCode + ">");
                Log.e(TAG, "Registration failed: message <" + urlConnection.getResponseMessage() + ">");
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // out stays null when getOutputStream itself failed, so there is nothing to close.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Send notification read to server
     * @param idName    -> "bulkRequestId" | "messageRequestId"
     * @param id        -> value of request Id
     * @return
     * @throws IOException
     * @throws JSONException
     */
    public static boolean sendReadNotificationToServer(String idName, String id) throws IOException, JSONException { // idName : bulkRequestId or messageRequestId
        // A missing name or id returns false before any network work and without resetting the
        // shared status.
        if (idName == null || id == null)
            return false;

        responseCode = 9999;

        JSONObject jsonParam = SmarPushJson.buildJsonObjectRead(idName, id);
        // The tracking URL puts the application ID in the path, e.g. base "B/" and app ID "7" give
        // "B/tracking/7/message". This call sends no secret query parameter; it authenticates with
        // the Basic header built below.
        String urlParam = String.format("%stracking/%s/message",  SmartPushUtils.isProd() ? SmartPushUtils.getUrlProd() : SmartPushUtils.getUrlDev() , SmartPushUtils.getAppID());

        URL url = new URL(urlParam);

        // Login password
        String loginPassword = SmartPushUtils.getLogin() + ":" + SmartPushUtils.getPassword();
        // commons-codec's no-argument Base64 does not add line breaks, so the header stays on one
        // line: login "a" and password "b" give "Basic YTpi". An unset login or password is
        // concatenated as the text "null".
        Base64 converter = new Base64();
        byte[] loginPasswordByte = converter.encode(loginPassword.getBytes());
        String loginPasswordString = "Basic " + new String(loginPasswordByte);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestProperty("Authorization", loginPasswordString);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");

        OutputStream out = null;
        try {

            out = urlConnection.getOutputStream();
            out.write(jsonParam.toString().getBytes("UTF-8"));
            out.flush();

            urlConnection.connect();

            responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                Log.d(TAG, "Read notification success - "+ idName + ":" + id);
            } else {
                Log.e(TAG, "Read notification failed: code <" + responseCode + ">");
                Log.e(TAG, "Read notification failed: message <" + urlConnection.getResponseMessage() + ">");
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
}
