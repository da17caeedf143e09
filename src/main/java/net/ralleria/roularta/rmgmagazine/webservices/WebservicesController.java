/*
 * Fetches app content from backend webservices, each public static method making one request and
 * turning the response into app model objects. Every method first reads the connected flag on the
 * RMGApplication singleton. It then runs a GetWebserviceAsyncTask, or a PostWebserviceAsyncTask
 * for user info, and blocks the caller for up to 5000 ms on the result. Most responses are XML,
 * converted with org.json's XML.toJSONObject and walked with JSONUtils before JSONParser or Gson
 * maps them into models. A timeout starts verifyInternetConnection, which rewrites that shared
 * flag on a background thread, so later calls may return at once as offline. Checked failures come
 * back as null, empty lists or empty models rather than exceptions, the choice differing per
 * method, while the two login-related methods report through callbacks instead.
 */
package net.ralleria.roularta.rmgmagazine.webservices;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.janrain.LoginPerformedListener;
import net.ralleria.roularta.rmgmagazine.listener.LoginListener;
import net.ralleria.roularta.rmgmagazine.models.AppBlok;
import net.ralleria.roularta.rmgmagazine.models.ExtraContent;
import net.ralleria.roularta.rmgmagazine.models.IssueContent;
import net.ralleria.roularta.rmgmagazine.models.MoreAboutUs;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.models.WebserviceConstants;
import net.ralleria.roularta.rmgmagazine.models.WhatsNewObject;
import net.ralleria.roularta.rmgmagazine.receiver.ConnectionBroadcastReceiver;
import net.ralleria.roularta.rmgmagazine.utils.JSONParser;
import net.ralleria.roularta.rmgmagazine.utils.JSONUtils;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class WebservicesController {

    /**
     * this method get all the available esingles from backend
     *
     * @return list of publications
     */
    public static ArrayList<Publication> getEsingles() {
        try {
            JSONObject jsonObject;
            // When offline no request is made; this method answers an empty list on offline,
            // timeout and caught exceptions alike, never null from its own code.
            if (!RMGApplication.getInstance().isDeviceConnected()) {
                return new ArrayList<>();
            }

            String result;

            GetWebserviceAsyncTask task = new GetWebserviceAsyncTask();
            try {
                // get waits on this thread until the task ends or 5000 ms pass; on a timeout the
                // task is not cancelled here and its eventual result is never read.
                result = task.execute(new WebserviceConstants().ESINGLE_URL).get(5000L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                verifyInternetConnection();
                return new ArrayList<>();
            }

            // Unlike getCovers, this feed is converted without going through Utils.removeCDATA
            // first; the root element cover_esingles becomes the top key of the converted object.
            jsonObject = XML.toJSONObject(result);
            jsonObject = JSONUtils.getJsonObject(jsonObject, "cover_esingles", new JSONObject());
            jsonObject = JSONUtils.getJsonObject(jsonObject, "publicationDates", new JSONObject());

            // XML.toJSONObject makes publicationDate a JSONArray only when the element repeats; a
            // single publicationDate comes out as a JSONObject, so how JSONUtils.getJsonArray
            // treats that case decides whether a one-item feed yields any publications.
            JSONArray jsonArray = JSONUtils.getJsonArray(jsonObject, "publicationDate", new JSONArray());

            return JSONParser.parseJSONPublicationDateEsingles(jsonArray);

        } catch (ExecutionException e) {
            Log.e("RMGMagazine", "Webservice call execution exception ", e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.e("RMGMagazine", "Webservice call interrupted exception ", e);
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("RMGMagazine", "Can t parse JSON ", e);
        }

        return new ArrayList<>();

    }


    /**
     * this method get all the available magazine covers from backend
     *
     * @return list of publication dates
     */
    public static ArrayList<PublicationDate> getCovers(Context context) {
        try {
            JSONObject jsonObject;
            if (!RMGApplication.getInstance().isDeviceConnected()) {
                return new ArrayList<>();
            }

            String result;

            GetWebserviceAsyncTask task = new GetWebserviceAsyncTask();
            try {
                // The context is used only for this check, which picks between two separate cover
                // feeds for phone and tablet.
                if (Utils.isPhone(context)) {
                    result = task.execute(new WebserviceConstants().COVERS_URL_PHONE).get(5000L, TimeUnit.MILLISECONDS);
                } else {
                    result = task.execute(new WebserviceConstants().COVERS_URL).get(5000L, TimeUnit.MILLISECONDS);
                }
            } catch (TimeoutException e) {
                verifyInternetConnection();
                return new ArrayList<>();
            }

            // Utils.removeCDATA runs on the raw body before XML conversion, as in most methods
            // below; getEsingles, getHomePageInhoud and getExtraTabs skip it.
            result = Utils.removeCDATA(result);

            jsonObject = XML.toJSONObject(result);

            // The path walked is covers > publicationDates > publicationDate, each level looked up
            // with an empty object or array as the default.
            jsonObject = JSONUtils.getJsonObject(jsonObject, "covers", new JSONObject());

            jsonObject = JSONUtils.getJsonObject(jsonObject, "publicationDates", new JSONObject());

            JSONArray jsonArray = JSONUtils.getJsonArray(jsonObject, "publicationDate", new JSONArray());

            return JSONParser.parseJSONPublicationDateCovers(jsonArray);

        } catch (ExecutionException e) {
            Log.e("RMGMagazine", "Webservice call execution exception ", e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.e("RMGMagazine", "Webservice call interrupted exception ", e);
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("RMGMagazine", "Can t parse JSON ", e);
        }

        return new ArrayList<>();

    }


    /**
     * this method get the latest content for the magazine
     *
     * @param issueCode the code of a subscription
     * @param issueYear the year
     * @param issueWeek the week
     * @return the IssueContent object
     */
    public static IssueContent getHomePageInhoud(String issueCode, int issueYear, int issueWeek) {
        try {
            JSONObject jsonObject;
            // Offline and timeout give null, while a caught exception falls through to an empty
            // IssueContent at the end, so callers must handle both shapes of failure.
            if (!RMGApplication.getInstance().isDeviceConnected()) {
                return null;
            }

            String result;

            GetWebserviceAsyncTask task = new GetWebserviceAsyncTask();
            try {
                // The ints are concatenated as plain decimals, so issueCode "XY" with week 7 ends
                // the URL in "XY/" + issueYear + "/7/content.xml", never "/07/".
                result = task.execute(new WebserviceConstants().INHOUD_URL + issueCode + "/" + issueYear + "/" + issueWeek + "/content.xml").get(5000L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                verifyInternetConnection();
                return null;
            }

            jsonObject = XML.toJSONObject(result);

            // The header fields editie_code, verschijningid and verschijningsdatum are read from
            // this same inhoudsweergave level as the rubriek list, each falling back to "" when
            // absent.
            jsonObject = JSONUtils.getJsonObject(jsonObject, "inhoudsweergave", new JSONObject());

            JSONArray jsonArray = JSONUtils.getJsonArray(jsonObject, "rubriek", new JSONArray());

            return new IssueContent(JSONUtils.getJsonString(jsonObject, "editie_code", ""), JSONUtils.getJsonString(jsonObject, "verschijningid", ""),
                    JSONUtils.getJsonString(jsonObject, "verschijningsdatum", ""), JSONParser.parseJSONHomePageInhoud(jsonArray));

        } catch (ExecutionException e) {
            Log.e("RMGMagazine", "Webservice call execution exception ", e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.e("RMGMagazine", "Webservice call interrupted exception ", e);
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("RMGMagazine", "Can t parse JSON ", e);
        }

        // Reached only after a caught exception: an IssueContent with three empty strings and an
        // empty list.
        return new IssueContent("", "", "", new ArrayList<>());

    }


    /**
     * this method get the extra tabs and there content
     *
     * @return the ArrayList<ExtraContent> object
     */
    public static ArrayList<ExtraContent> getExtraTabs(Context context) {
        try {
            JSONObject jsonObject;
            // Every failure path here, offline, timeout or exception, returns null, so callers
            // cannot tell an empty tab set from a failed fetch by an empty list.
            if (!RMGApplication.getInstance().isDeviceConnected()) {
                return null;

            }

            String result;
            GetWebserviceAsyncTask task = new GetWebserviceAsyncTask();
            try {
                // EXTRA_CONTENT_URL is a format template whose specifier takes DEVICE_PHONE or
                // DEVICE_TABLET, whereas getCovers and getMoreInfoContent switch between two whole
                // URLs.
                result = task.execute(String.format(new WebserviceConstants().EXTRA_CONTENT_URL, Utils.isPhone(context) ? WebserviceConstants.DEVICE_PHONE : WebserviceConstants.DEVICE_TABLET)).get(5000L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                verifyInternetConnection();
                return null;
            }

            jsonObject = XML.toJSONObject(result);
            jsonObject = JSONUtils.getJsonObject(jsonObject, "extra", new JSONObject());
            // The whole extra object is handed to JSONParser.parseExtraTabs, which builds the tab
            // list from it.
            return JSONParser.parseExtraTabs(jsonObject);

        } catch (ExecutionException e) {
            Log.e("RMGMagazine", "Webservice call execution exception ", e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.e("RMGMagazine", "Webservice call interrupted exception ", e);
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("RMGMagazine", "Can t parse JSON ", e);
        }

        return null;
    }


    /**
     * this method gets the more info content
     *
     * @return the MoreAboutUs object
     */
    public static MoreAboutUs getMoreInfoContent(Context context) {
        try {
            JSONObject jsonObject;
            String result;
            // Offline and timeout give null, but a caught exception ends in a MoreAboutUs holding
            // "" and an empty list.
            if (!RMGApplication.getInstance().isDeviceConnected()) {
                return null;
            }

            GetWebserviceAsyncTask task = new GetWebserviceAsyncTask();
            try {
                if (Utils.isPhone(context)) {
                    result = task.execute(new WebserviceConstants().MORE_ABOUT_US_URL_PHONE).get(5000L, TimeUnit.MILLISECONDS);
                } else {
                    result = task.execute(new WebserviceConstants().MORE_ABOUT_US_URL).get(5000L, TimeUnit.MILLISECONDS);
                }
            } catch (TimeoutException e) {
                verifyInternetConnection();
                return null;
            }

            result = Utils.removeCDATA(result);
            jsonObject = XML.toJSONObject(result);

            jsonObject = JSONUtils.getJsonObject(jsonObject, "moreaboutus", new JSONObject());
            // Only the moreaboutus subtree is passed on; a body without that element leaves the
            // parser the empty default object.
            return JSONParser.parseJSONMoreAboutUs(jsonObject);

        } catch (ExecutionException e) {
            Log.e("RMGMagazine", "Webservice call execution exception ", e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.e("RMGMagazine", "Webservice call interrupted exception ", e);
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("RMGMagazine", "Can t parse JSON ", e);
        }

        return new MoreAboutUs("", new ArrayList<>());
    }

    /**
     * this method gets the "what's new" information
     *
     * @return the WhatsNewObject object
     */
    public static WhatsNewObject getWhatsNewInfo() {
        try {
            JSONObject jsonObject;
            String result;

            // Offline and timeout give null; a caught exception ends in a WhatsNewObject built
            // from 0 and an empty list.
            if (!RMGApplication.getInstance().isDeviceConnected()) {
                return null;
            }

            GetWebserviceAsyncTask task = new GetWebserviceAsyncTask();
            try {
                result = task.execute(new WebserviceConstants().WHATS_NEW_URL).get(5000L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                verifyInternetConnection();
                return null;
            }

            result = Utils.removeCDATA(result);

            jsonObject = XML.toJSONObject(result);

            // Unlike the other fetches, the whole converted document, root element included, goes
            // to the parser without descending into a child first.
            return JSONParser.parseJsonWhatsNew(jsonObject);

        } catch (ExecutionException e) {
            Log.e("RMGMagazine", "Webservice call execution exception ", e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.e("RMGMagazine", "Webservice call interrupted exception ", e);
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("RMGMagazine", "Can t parse JSON ", e);
        }

        return new WhatsNewObject(0, new ArrayList<>());
    }

    /**
     * Fetches the splash advertisement and returns the string under its html key, or null when
     * offline, timed out, on a caught exception, or from the null passed as the lookup default.
     */
    public static String getSplashAdvertisement(Context context) {

        try {
            String result;
            JSONObject jSONObject;
            if (!RMGApplication.getInstance().isDeviceConnected()) {
                return null;
            }

            String url = new WebserviceConstants().SPLASH_ADD_URL;
            GetWebserviceAsyncTask task = new GetWebserviceAsyncTask();
            try {
                result = task.execute(url).get(5000L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                verifyInternetConnection();
                return null;
            }
            // This endpoint is read as JSON, not XML, so the body goes straight into new
            // JSONObject and a non-JSON body raises JSONException, which ends in null.
            jSONObject = new JSONObject(result);

            return JSONUtils.getJsonString(jSONObject,"html",null);

        } catch (ExecutionException e) {
            Log.e("RMGMagazine", "Webservice call execution exception ", e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.e("RMGMagazine", "Webservice call interrupted exception ", e);
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("RMGMagazine", "Can t parse JSON ", e);
        }

        return null;
    }


    /**
     * this method fetches the user info for the current access token and passes the raw response to the callback
     */
    public static void getUserInfo(LoginPerformedListener callback) {
        // result stays "" when offline, on timeout or on a caught exception, and the callback
        // after the try still runs on each of those paths, so an empty string is its failure
        // signal.
        String result = "";
        try {
            if (RMGApplication.getInstance().isDeviceConnected()) {
                // The token replaces the literal __ACCESS_TOKEN__ in the template; String.replace
                // rejects a null replacement, so userInfo.accessToken must be set before this is
                // called.
                String url = new WebserviceConstants().USER_INFO_URL.replace("__ACCESS_TOKEN__", RMGApplication.getInstance().userInfo.accessToken);

                PostWebserviceAsyncTask task = new PostWebserviceAsyncTask();
                try {
                    result = task.execute(url).get(5000L, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    // No early return here, unlike the fetch methods, so control goes on to the
                    // callback with the empty result.
                    verifyInternetConnection();
                }
            }
        } catch (ExecutionException e) {
            Log.e("RMGMagazine", "Webservice call execution exception ", e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.e("RMGMagazine", "Webservice call interrupted exception ", e);
            e.printStackTrace();
        }

        callback.onWebservicePerformed(result);
    }


    /**
     * this method performs the triplet login
     *
     * @param callback     The {@link LoginListener} who will get notified of the login result.
     * @param extExtId     The external id of the user
     * @param extRefreshId The "refresh token" to refresh the external api session
     * @param appId        The id of the device who is calling the API
     */
    public static void getTripletLogin(LoginListener callback, String extExtId, String extRefreshId, String appId) {
        // The callback is told once on each handled path: false when offline or on a caught
        // exception, otherwise the parsed login outcome.
        String result = "";
        boolean successful = false;
        try {


            if (RMGApplication.getInstance().isDeviceConnected()) {

                // String.format fills the template's specifiers in order with extExtId,
                // extRefreshId and appId, inserting each value verbatim.
                String customHttpCall = String.format(new WebserviceConstants().TRIPLET_LOGIN_URL, extExtId, extRefreshId, appId);
                try {
                    result = new GetWebserviceAsyncTask().execute(customHttpCall).get(5000L, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    verifyInternetConnection();
                }
            } else {
                // Offline counts as a failed login and returns before any request or parsing.
                callback.onLoginPerformed(false);
                return;
            }

            // Also reached after a timeout, with result still "", so the XML is parsed even then.
            result = Utils.removeCDATA(result);
            JSONObject jsonObject = XML.toJSONObject(result);

            // JSONParser.parseJsonTripletLogin decides success from the converted response, and
            // its boolean is forwarded to the listener unchanged.
            successful = JSONParser.parseJsonTripletLogin(jsonObject);
            callback.onLoginPerformed(successful);
        } catch (ExecutionException e) {
            Log.e("RMGMagazine", "Webservice call execution exception ", e);
            e.printStackTrace();
            callback.onLoginPerformed(false);
        } catch (InterruptedException e) {
            Log.e("RMGMagazine", "Webservice call interrupted exception ", e);
            e.printStackTrace();
            callback.onLoginPerformed(false);
        } catch (JSONException e) {
            // Unlike the other handlers, this one prints the trace without a Log.e entry before
            // reporting failure.
            e.printStackTrace();
            callback.onLoginPerformed(false);
        }
    }


    /**
     * this method gets the regio's of Koopwijzer
     *
     * @return the regions mapped by id
     */
    public static LinkedHashMap<Integer, String> getKWRegios() {
        try {
            JSONObject jsonObject;
            String result;

            // All failures return null; on success the LinkedHashMap keeps its keys in the order
            // parseJsonKWRegios inserts them, so iteration order follows the parser's insertion
            // order.
            if (!RMGApplication.getInstance().isDeviceConnected()) {
                return null;

            }

            String url = new WebserviceConstants().KW_REGIOS_URL;
            GetWebserviceAsyncTask task = new GetWebserviceAsyncTask();
            try {
                result = task.execute(url).get(5000L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                verifyInternetConnection();
                return null;
            }

            result = Utils.removeCDATA(result);
            jsonObject = XML.toJSONObject(result);
            // The whole converted document is handed to the parser, with no JSONUtils lookup
            // first.
            return JSONParser.parseJsonKWRegios(jsonObject);

        } catch (ExecutionException e) {
            Log.e("RMGMagazine", "Webservice call execution exception ", e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.e("RMGMagazine", "Webservice call interrupted exception ", e);
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("RMGMagazine", "Can t parse JSON ", e);
        }

        return null;
    }


    /**
     * this method checks if only firebase needs to be used to track ratings
     *
     * @return true if the status is "new", null on failure
     */
    public static Boolean isOnlyTrackFirebase() {
        try {
            JSONObject jsonObject;
            String result;

            // Three outcomes: TRUE, FALSE, or null when unknown after offline, timeout or an
            // exception; a caller unboxing the result to boolean must test for null first or get a
            // NullPointerException.
            if (!RMGApplication.getInstance().isDeviceConnected()) {
                return null;
            }

            String url = new WebserviceConstants().TRACKING_METHOD_URL;

            GetWebserviceAsyncTask task = new GetWebserviceAsyncTask();
            try {
                result = task.execute(url).get(5000L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                verifyInternetConnection();
                return null;
            }

            result = Utils.removeCDATA(result);

            jsonObject = XML.toJSONObject(result);

            jsonObject = JSONUtils.getJsonObject(jsonObject, "apprap", new JSONObject());

            // Example: status "new" gives true; "old", any other value or a missing key (default
            // "") gives false, and the check is case-sensitive, so "New" also gives false.
            String status = JSONUtils.getJsonString(jsonObject, "status", "");

            return status.equals("new");

        } catch (ExecutionException e) {
            Log.e("RMGMagazine", "Webservice call execution exception ", e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.e("RMGMagazine", "Webservice call interrupted exception ", e);
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("RMGMagazine", "Can t parse JSON ", e);
        }

        return null;
    }

    /**
     * this method gets the versioning block for the device type
     *
     * @return the AppBlok object
     */
    public static AppBlok getVersioningBlock(Context context) {

        try {


            // Every failure of this method, offline, timeout or any exception, ends in null.
            if (!RMGApplication.getInstance().isDeviceConnected()) {
                return null;

            }

            // The device type fills the VERSIONING_URL template the same way EXTRA_CONTENT_URL is
            // filled in getExtraTabs.
            String url = String.format(new WebserviceConstants().VERSIONING_URL, Utils.isPhone(context) ? WebserviceConstants.DEVICE_PHONE : WebserviceConstants.DEVICE_TABLET);

            String result;
            GetWebserviceAsyncTask task = new GetWebserviceAsyncTask();
            try {
                result = task.execute(url).get(5000L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                verifyInternetConnection();
                return null;
            }

            result = Utils.removeCDATA(result);
            JSONObject object = XML.toJSONObject(result);
            // The appblok subtree is turned back into a JSON string so Gson can map its keys onto
            // AppBlok fields; Gson ignores keys with no matching field, and if the lookup returns
            // the empty default, Gson gets "{}" and the fields keep their defaults.
            String resultJson = JSONUtils.getJsonObject(object, "appblok", new JSONObject()).toString();
            return new Gson().fromJson(resultJson, AppBlok.class);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    // Re-checks internet access in the background and updates the connected state
    private static void verifyInternetConnection() {

        // A new thread is started on each call, so the caller that just timed out returns without
        // waiting; several timeouts in a row start parallel checks, and the last one to finish
        // sets the flag.
        new Thread(new Runnable() {

            @Override
            public void run() {

                // The result of hasInternetAccess, checked against the base activity context,
                // overwrites the connected flag that each request method above reads before making
                // its request.
                RMGApplication.getInstance().setDeviceConnected(ConnectionBroadcastReceiver.hasInternetAccess(RMGApplication.getInstance().getBaseActivityContext()));
            }
        }).start();
    }
}
