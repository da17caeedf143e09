/*
 * Tag Manager custom tag that sends a read event in the same way as the open tracker, with
 * "READART " as the behaviour. It adds two further tags built from an optional IPTC bundle in the
 * parameters. Because the literal keeps its trailing space, the behaviour value starts with
 * "READART _".
 */
package net.ralleria.roularta.rmgmagazine.tracking.functioncalls;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tagmanager.CustomTagProvider;

import java.util.Map;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.webservices.selligent.SelligentPostAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleTagSelligentReadTracker extends GoogleTagSelligentTracker implements CustomTagProvider {

    @Override
    public void execute(Map<String, Object> stringObjectMap) {
        String lp = (String) stringObjectMap.get("LP");
        String universeID = (String) stringObjectMap.get("universeID");
        String magazineName = (String) stringObjectMap.get("magazineName");
        String publicationKey = (String) stringObjectMap.get("publicationKey");
        String typeName = (String) stringObjectMap.get("typeName");
        // A missing "iptc" key gives null. A value that is not a Bundle makes the cast throw.
        Bundle iptcBundle = (Bundle) stringObjectMap.get("iptc");

        typeName = typeName != null ? typeName.toUpperCase() : typeName;

        Context context = RMGApplication.getAppContext();
        trackRead(context, lp, universeID, magazineName, publicationKey, typeName, iptcBundle);
    }

    private void trackRead(Context context, String lp, String universeID, String magazineName, String publicationKey, String typeName, Bundle iptcBundle) {
        JSONArray tags = setupTagsArray(context, lp, "READART ", magazineName, publicationKey, typeName);
        JSONObject iptcCode = new JSONObject();
        JSONObject iptcName = new JSONObject();
        if (iptcBundle != null) {

            try {
                // Both objects are overwritten on each pass, so after the loop they hold only the
                // pair from the last key iterated. The "iptc_" prefix is stripped from the code:
                // "iptc_sport" becomes "sport".
                for (String key : iptcBundle.keySet()) {
                    iptcCode.put("tag", "IPTCCODE");
                    iptcCode.put("value", key.replace("iptc_", ""));
                    iptcName.put("tag", "IPTCNAME");
                    // The bundle value is stored as it is, as the IPTC name.
                    iptcName.put("value", iptcBundle.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Both IPTC tags are appended even when the bundle is null or empty, in which case they go
        // out as empty objects after the three base tags.
        tags.put(iptcCode);
        tags.put(iptcName);
        String json = setupJson(context, universeID, tags);
        SelligentPostAsyncTask postTask = new SelligentPostAsyncTask(context);
        postTask.execute("https://siteeuwest.slgnt.eu/track",json);
    }

}
