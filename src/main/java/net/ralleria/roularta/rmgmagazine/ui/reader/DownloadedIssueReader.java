package net.ralleria.roularta.rmgmagazine.ui.reader;

import android.app.Activity;

import net.ralleria.roularta.rmgmagazine.models.Publication;

import java.util.Observable;
import java.util.Observer;

/**
 * Opens the publication set on it, from the activity set on it, when a download of one layout
 * reports it ready through the observable it watches.
 */
abstract class DownloadedIssueReader implements Observer {
    private Publication publication;
    private Activity activity;

    DownloadedIssueReader(Observable readyReports) {
        // Registered once, at construction. Both subclasses are singletons, so each observable has
        // exactly one reader.
        readyReports.addObserver(this);
    }

    public void setPublication(Publication publication) {
        this.publication = publication;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Copied into locals so that a later setPublication or setActivity cannot change what this
        // report opens.
        final Publication toRead = publication;
        final Activity from = activity;
        // A cancelled or failed download also reports; only a layout on disk is opened.
        if (toRead == null || from == null || !isOnDisk(toRead))
            return;
        // update may run on the download's thread, so open is posted to the main thread.
        from.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                open(from, toRead);
            }
        });
    }

    /** Whether the finished download of this reader's layout is on disk. */
    protected abstract boolean isOnDisk(Publication publication);

    /** Opens the publication, on the main thread. */
    protected abstract void open(Activity from, Publication publication);
}
