package net.ralleria.roularta.rmgmagazine.webservices.selligent;

import android.content.Context;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;

/**
 * Resends stored failed calls in one request.
 */
public class SelligentPostBulkAsyncTask extends SelligentPostAsyncTask {
    public SelligentPostBulkAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(String result) {
        // Any non-null, non-empty result clears the whole failed-call list; "" from an exception keeps it.
        if (result != null && !result.isEmpty()) {
            SharedPreferencesManager.setFailedSelligentCalls(context, new ArrayList<>());
        }
    }
}
