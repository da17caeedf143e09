/*
 * Builds JSON tracking payloads for edition opens and article reads, posts them to a remote
 * tracking endpoint, and can replay stored payloads in one bulk request. setupTagsArray makes the
 * shared LP, APPVERSION and APPBEHAVIOUR tags, and setupJson wraps them with the universe and
 * profile identifiers. Each single post is first written to SharedPreferencesManager's failed-call
 * list. Reads can be scheduled on a main-thread handler after a per-spot delay and cancelled
 * before they fire. sendBulkRequest rebuilds the stored payloads into one trackingCalls array
 * under the current profile fields.
 */
package net.ralleria.roularta.rmgmagazine.tracking;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import net.ralleria.roularta.rmgmagazine.models.HotSpot;
import net.ralleria.roularta.rmgmagazine.models.HotSpotCategory;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.utils.JSONUtils;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.selligent.SelligentPostAsyncTask;
import net.ralleria.roularta.rmgmagazine.webservices.selligent.SelligentPostBulkAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelligentTracker {
    private static SelligentTracker twixlTracker;
    /**
     * Bound to the main looper, so delayed reads run on the main thread whichever thread scheduled
     * them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the most recently scheduled read. Each trackDelayedRead call replaces it.
     */
    private Runnable delayedRunnable;

    public void trackOpen(Context context, String selligentBTLP, String universeId, Publication publication, String origin) {
        // Only trackOpen checks the only-Firebase flag itself. trackRead is guarded only through
        // trackDelayedRead's runnable and runs unconditionally when called directly.
        if(TrackingStatusController.getInstance().isOnlyTrackFirebase()) return;
        String json = setupJson(context, universeId, setupTagsArray(context, selligentBTLP, "OPENEDITION", publication, origin));
        // The payload is stored before the post starts, so sendBulkRequest can still find it even
        // if the post never completes.
        SharedPreferencesManager.addFailedSelligentCall(context, json);
        SelligentPostAsyncTask post = new SelligentPostAsyncTask(context);
        post.execute("https://siteeuwest.slgnt.eu/track", json);
    }

    public void trackRead(Context context, String selligentBTLP, String universeId, Publication publication, String origin, HotSpot spot) {
        // Starts from the three base tags with the read behaviour prefix, then appends one IPTC
        // code tag and one IPTC name tag.
        JSONArray json = setupTagsArray(context, selligentBTLP, "READART ", publication, origin);
        JSONObject tag1 = new JSONObject();
        JSONObject tag2 = new JSONObject();
        try {
            // The two tag objects are reused on every pass, so with several categories only the
            // last one's id and label remain. With null or empty categories, two empty objects are
            // still appended.
            if(spot.getCategories() != null) {
                for(HotSpotCategory category : spot.getCategories()) {
                    tag1.put("tag", "IPTCCODE");
                    tag1.put("value", category.getId());

                    tag2.put("tag", "IPTCNAME");
                    tag2.put("value", category.getLabel());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // JSONArray.put(Object) throws no checked exception, so these calls sit outside the try.
        json.put(tag1);
        json.put(tag2);

        String jsonReal = setupJson(context, universeId, json);
        SharedPreferencesManager.addFailedSelligentCall(context, jsonReal);
        SelligentPostAsyncTask post = new SelligentPostAsyncTask(context);
        post.execute("https://siteeuwest.slgnt.eu/track", jsonReal);
    }

    /**
     * spot must be non-null, because its read time is read immediately. The other arguments are
     * captured for the later run.
     */
    public void trackDelayedRead(final Context context, final String selligentBTLP, final String universeId, final Publication publication, final String origin, final HotSpot spot) {
        delayedRunnable = new Runnable() {
            @Override
            public void run() {
                // The only-Firebase flag is checked when the timer fires, not when the read is
                // scheduled.
                if(!TrackingStatusController.getInstance().isOnlyTrackFirebase()) trackRead(context, selligentBTLP, universeId, publication, origin, spot);
            }
        };

        // postDelayed takes milliseconds, so a read time of 20 waits 20000 ms before the read is
        // sent.
        handler.postDelayed(delayedRunnable, spot.getReadTime() * 1000);
    }

    public void cancelDelayedRead() {
        // Removes only the runnable stored by the latest trackDelayedRead. A replaced earlier
        // runnable stays queued, and a read that already ran is unaffected.
        handler.removeCallbacks(delayedRunnable);
    }

    /**
     * With a null or empty stored list, nothing is posted.
     */
    public void sendBulkRequest(Context context) {
        JSONArray trackingCalls = new JSONArray();

        List<String> calls = SharedPreferencesManager.getFailedSelligentCalls(context);
        if(calls != null && !calls.isEmpty()) {
            JSONArray jsonTrackingCalls = new JSONArray();
            for(String call : calls) {
                try {
                    // Entries that are not valid JSON are skipped after printing a stack trace.
                    JSONObject obj = new JSONObject(call);
                    jsonTrackingCalls.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The universeId for the whole bulk comes from the first parsed call. Any universeId
            // in the other calls is dropped.
            JSONObject firstObj = JSONUtils.getJsonObject(jsonTrackingCalls, 0, new JSONObject());
            String universeId = JSONUtils.getJsonString(firstObj, "universeId", "");

            for(int i = 0; i < jsonTrackingCalls.length(); i++) {
                JSONObject obj = JSONUtils.getJsonObject(jsonTrackingCalls, i, new JSONObject());

                // Only tagValues is kept from each call. Profile, profileId and customIdentifier
                // come from the current preferences in setupBulkJson.
                JSONArray tagValues = JSONUtils.getJsonArray(obj, "tagValues", new JSONArray());
                JSONObject calObj = new JSONObject();
                try {
                    calObj.put("tagValues", tagValues);

                    trackingCalls.put(calObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String json = setupBulkJson(context, universeId, trackingCalls);
            SelligentPostBulkAsyncTask bulkTask = new SelligentPostBulkAsyncTask(context);
            bulkTask.execute("https://siteeuwest.slgnt.eu/bulktrack", json);
        }
    }

    private JSONArray setupTagsArray(Context context, String selligentBTLP, String behaviourPrefix, Publication publication, String origin) {
        JSONArray tagValues = new JSONArray();

        JSONObject tag1 = new JSONObject();
        JSONObject tag2 = new JSONObject();
        JSONObject tag3 = new JSONObject();
        try {
            tag1.put("tag", "LP");
            tag1.put("value", selligentBTLP);

            tag2.put("tag", "APPVERSION");
            // The value is a fixed prefix, then the device kind, the app version, "Android" and
            // Build.VERSION.RELEASE. For example, a tablet on release 14 ends in
            // "tablet_4.1.6_Android_14".
            tag2.put("value", "levif" + (Utils.isPhone(context) ? "smartphone" : "tablet") + "_" + "4.1.6" + "_" + "Android" + "_" + Build.VERSION.RELEASE);

            tag3.put("tag", "APPBEHAVIOUR");
            // publication must be non-null. For example, prefix OPENEDITION, magazine "Weekly" and
            // origin "shelf" give "OPENEDITION_Weekly_shelf_" followed by the publication date's
            // string form.
            tag3.put("value", behaviourPrefix + "_" + publication.getMagazineName() + "_" + origin + "_" + publication.getPublicationDate());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        tagValues.put(tag1);
        tagValues.put(tag2);
        tagValues.put(tag3);

        return tagValues;
    }

    /**
     * Each identifier is added only when it is non-null and non-empty, so absent values are left
     * out rather than sent as empty strings.
     */
    private String setupJson(Context context, String universeId, JSONArray tagValues) {
        JSONObject root = new JSONObject();

        try {
            if(universeId != null && !universeId.equals("")) root.put("universeId", universeId);
            String selligentProfile = SharedPreferencesManager.getSelligentProfile(context);
            if(selligentProfile != null && !selligentProfile.equals("")) root.put("profile", selligentProfile);
            String selligentProfileId = SharedPreferencesManager.getSelligentProfileId(context);
            if(selligentProfileId != null && !selligentProfileId.equals("")) root.put("profileId", selligentProfileId);
            String customIdentifier = Utils.Tracking.getCustomIdentifier(context);
            if(customIdentifier != null && !customIdentifier.equals("")) root.put("customIdentifier", customIdentifier);
            root.put("tagValues", tagValues);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If a JSONException was caught, the partly built root is still returned.
        return root.toString();
    }

    /**
     * Sets the same optional fields as setupJson, with trackingCalls in place of tagValues.
     */
    private String setupBulkJson(Context context, String universeId, JSONArray trackingCalls) {
        JSONObject root = new JSONObject();

        try {
            if(universeId != null && !universeId.equals("")) root.put("universeId", universeId);
            String selligentProfile = SharedPreferencesManager.getSelligentProfile(context);
            if(selligentProfile != null && !selligentProfile.equals("")) root.put("profile", selligentProfile);
            String selligentProfileId = SharedPreferencesManager.getSelligentProfileId(context);
            if(selligentProfileId != null && !selligentProfileId.equals("")) root.put("profileId", selligentProfileId);
            String customIdentifier = Utils.Tracking.getCustomIdentifier(context);
            if(customIdentifier != null && !customIdentifier.equals("")) root.put("customIdentifier", customIdentifier);
            root.put("trackingCalls", trackingCalls);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root.toString();
    }
}
