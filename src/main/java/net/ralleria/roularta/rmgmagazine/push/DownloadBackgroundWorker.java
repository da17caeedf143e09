package net.ralleria.roularta.rmgmagazine.push;

import android.content.Context;
import android.os.Looper;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.receiver.ConnectionBroadcastReceiver;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

/**
 * Simple background worker class to check if a new publication is available to download
 * when a new SmartPush notification arrives
 */

public class DownloadBackgroundWorker extends Worker {

    public DownloadBackgroundWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    public Result doWork() {
        // Check if user logged in
        if (Utils.Login.isLoggedIn(getApplicationContext())) {
            // The connection flag is refreshed here because this worker can run while no activity
            // or connectivity receiver has set it since the push arrived.
            RMGApplication.getInstance().setDeviceConnected(ConnectionBroadcastReceiver.hasInternetAccess(getApplicationContext()));
            ArrayList<PublicationDate> dates = WebservicesController.getCovers(getApplicationContext());
            // Only the first entry of the covers list is checked; an empty or null list ends the
            // work without a download.
            if (dates != null && dates.size() > 0) {
                PublicationDate publicationDate = dates.get(0);
                if (!Utils.Publication.isPublicationDateDownloaded(publicationDate)){
                    // A pooled worker thread keeps the looper of an earlier run (Looper.prepare
                    // would throw), so one is prepared only when the thread has none.
                    if (Looper.myLooper() == null)
                        Looper.prepare();
                    Utils.Download.downloadAllPublicationsForPublicationDate(getApplicationContext(), publicationDate);
                }
            }
        }
        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }
}
