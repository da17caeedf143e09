/*
 * Package-private base for the open and read trackers, with two helpers that the subclasses call
 * in order. setupTagsArray builds the LP, APPVERSION and APPBEHAVIOUR tags. setupJson wraps a tag
 * array, together with whichever stored identifiers are present, into the request body string.
 * Both helpers print a JSONException and still return what they have built so far.
 */
package net.ralleria.roularta.rmgmagazine.tracking.functioncalls;

import android.content.Context;
import android.os.Build;

import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GoogleTagSelligentTracker {

    JSONArray setupTagsArray(Context context, String lp, String appBehaviour, String magazineName, String publicationKey, String typeName) {
        JSONArray tags = new JSONArray();
        JSONObject jLP = new JSONObject();
        JSONObject jAppVersion = new JSONObject();
        JSONObject jAppBehaviour = new JSONObject();
        try {
            jLP.put("tag", "LP");
            // With org.json, putting a null value removes the key, so a null lp leaves this tag
            // without a "value".
            jLP.put("value", lp);
            // On a phone the result is "levifsmartphone", so with release "13" the APPVERSION
            // value reads "levifsmartphone_4.1.6_Android_13".
            String app = "levif" + (Utils.isPhone(context) ? "smartphone" : "tablet");
            jAppVersion.put("tag", "APPVERSION");
            jAppVersion.put("value", app + "_" + "4.1.6" + "_Android_" + Build.VERSION.RELEASE);
            // For example, "OPENEDITION", magazine "X", type "MAGAZINE" and key "ABCDEFGHIJ1234"
            // give "OPENEDITION_X_MAGAZINE_GHIJ1234".
            jAppBehaviour.put("tag", "APPBEHAVIOUR");
            // Only the last 8 characters of the publication key are used. A key shorter than 8
            // characters is used whole, and a null key gives an empty suffix.
            jAppBehaviour.put("value", appBehaviour + "_" + magazineName + "_" + typeName + "_" + (publicationKey == null ? "" : publicationKey.substring(Math.max(0, publicationKey.length() - 8))));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The three objects are appended even after an exception, so a failure leaves the array
        // with partly filled tags rather than fewer tags.
        tags.put(jLP);
        tags.put(jAppVersion);
        tags.put(jAppBehaviour);
        return tags;
    }

    String setupJson(Context context, String universeID, JSONArray tags) {
        JSONObject json = new JSONObject();
        try {
            // Each identifier is added only when it is non-null and non-empty, so absent ones are
            // left out of the body instead of being sent blank.
            if (universeID != null && !universeID.equals("")) {
                json.put("universeId", universeID);
            }
            String selligentProfile = SharedPreferencesManager.getSelligentProfile(context);
            if (selligentProfile != null && !selligentProfile.equals("")) {
                json.put("profile", selligentProfile);
            }
            String selligentProfileId = SharedPreferencesManager.getSelligentProfileId(context);
            if (selligentProfileId != null && !selligentProfileId.equals("")) {
                json.put("profileId", selligentProfileId);
            }
            String customId = Utils.Tracking.getCustomIdentifier(context);
            if (customId != null && !customId.equals("")) {
                json.put("customIdentifier", customId);
            }
            // The tag array is put even when none of the optional identifiers were present.
            json.put("tagValues", tags);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return json.toString();
    }

}
