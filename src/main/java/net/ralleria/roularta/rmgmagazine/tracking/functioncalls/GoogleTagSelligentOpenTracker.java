/*
 * Tag Manager custom tag that turns an event's parameters into an "OPENEDITION" tracking request.
 * The execute method pulls string values out of the parameter map and upper-cases the type name.
 * It builds the tag array and the JSON body with the base class helpers, then hands both to a post
 * task aimed at the track endpoint. A value of a type other than String under any of these keys
 * makes the cast throw.
 */
package net.ralleria.roularta.rmgmagazine.tracking.functioncalls;

import android.content.Context;

import com.google.android.gms.tagmanager.CustomTagProvider;

import java.util.Map;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.webservices.selligent.SelligentPostAsyncTask;

import org.json.JSONArray;

public class GoogleTagSelligentOpenTracker extends GoogleTagSelligentTracker implements CustomTagProvider {

    @Override
    public void execute(Map<String, Object> stringObjectMap) {
        // Missing keys give null.
        String lp = (String) stringObjectMap.get("LP");
        String universeID = (String) stringObjectMap.get("universeID");
        String magazineName = (String) stringObjectMap.get("magazineName");
        String publicationKey = (String) stringObjectMap.get("publicationKey");
        String typeName = (String) stringObjectMap.get("typeName");

        // A null type name stays null and later shows up as "null" inside the APPBEHAVIOUR value,
        // because the base class builds that value by string concatenation. "magazine" becomes
        // "MAGAZINE".
        typeName = typeName != null ? typeName.toUpperCase() : typeName;

        Context context = RMGApplication.getAppContext();
        trackOpen(context, lp, universeID, magazineName, publicationKey, typeName);
    }

    private void trackOpen(Context context, String lp, String universeId, String magazineName, String publicationKey, String typeName) {
        JSONArray tags = setupTagsArray(context, lp, "OPENEDITION", magazineName, publicationKey, typeName);
        String json = setupJson(context, universeId, tags);
        SelligentPostAsyncTask postTask = new SelligentPostAsyncTask(context);
        // The URL and the JSON string are passed as the task's two arguments. A new task is built
        // for every event.
        postTask.execute("https://siteeuwest.slgnt.eu/track", json);
    }
}
