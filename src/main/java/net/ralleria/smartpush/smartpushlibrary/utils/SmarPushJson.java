/*
 * Builds the JSON request bodies for the two server calls, device registration and read tracking,
 * from the values that SmartPushUtils holds in static fields. Those fields are filled by
 * SmartPushUtils.setAllDatas, so that call has to come first; an unset field is null, and
 * org.json's put with a null value leaves that key out of the body.
 */
package net.ralleria.smartpush.smartpushlibrary.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SmarPushJson {

    /*
        Data format :
            {
             "token":"XXXXX",
             "applicationId" : XXXX,
             "deviceId":"XXXXXX",
             "locale":"fr-FRE",
             "type":"Android",
             "version":6.0,
             "applicationVersion":"3.2",
             "formFactor":"Smartphone"
            }
     */
    public static JSONObject buildJsonObjectRegister(String token) throws JSONException {
        // The registration body carries the Firebase token plus the device and application
        // description; every value except the token is read from SmartPushUtils at call time.
        JSONObject json = new JSONObject();

        json.put("token", token);
        json.put("applicationId", SmartPushUtils.getAppID());
        json.put("deviceId", SmartPushUtils.getDeviceID());
        json.put("locale", SmartPushUtils.getLocale());
        json.put("type", SmartPushUtils.getType());
        json.put("version", SmartPushUtils.getVersion());
        json.put("applicationVersion", SmartPushUtils.getAppVersion());
        json.put("formFactor", SmartPushUtils.getFormFactor());

        return json;
    }

    /*
        Data format :
           {
                "deviceId": "XYZ",
                "applicationId": XYZ,
                XXX : "id" -> "messageRequestId" | "bulkRequestId"
           }
     */
    public static JSONObject buildJsonObjectRead(String objectToRead, String id) throws JSONException {
            JSONObject json = new JSONObject();

        json.put("applicationId", SmartPushUtils.getAppID());
        json.put("deviceId", SmartPushUtils.getDeviceID());
        // Exact, case-sensitive match: any other name, including a misspelled one, falls through
        // to the messageRequestId key.
        if (objectToRead.equals("bulkRequestId")){
            // parseInt turns the id text into a JSON number, e.g. "42" becomes 42. Non-numeric
            // text such as "abc" throws NumberFormatException, which the callers' IOException and
            // JSONException handlers do not catch.
            json.put("bulkRequestId", Integer.parseInt(id));
        } else {
            json.put("messageRequestId", Integer.parseInt(id));
        }

        return json;
    }
}
