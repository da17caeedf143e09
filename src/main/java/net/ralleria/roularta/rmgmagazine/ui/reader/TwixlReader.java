package net.ralleria.roularta.rmgmagazine.ui.reader;

import android.app.Activity;
import android.widget.Toast;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.ui.activities.Intent.TwixlIntent;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

/**
 * Opens a downloaded issue in the tablet (interactive) layout when the download reports it ready
 * through RMGApplication's interactive reader observable. The reader's API key comes from the
 * setting twixl_api_key; an invalid key is refused by TwixlIntent and the user is told why.
 */
public class TwixlReader extends DownloadedIssueReader {
    private static TwixlReader instance;

    private TwixlReader() {
        super(RMGApplication.getInstance().getTwixlReaderObservable());
    }

    /**
     * Synchronized so that only one reader is created and registered, and each report opens the
     * issue once.
     */
    public static synchronized TwixlReader getInstance() {
        if (instance == null)
            instance = new TwixlReader();
        return instance;
    }

    @Override
    protected boolean isOnDisk(Publication publication) {
        return Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey());
    }

    @Override
    protected void open(Activity from, Publication toRead) {
        // Any RuntimeException is caught, including the refusal of an invalid key and
        // ActivityNotFoundException from startActivity.
        try {
            // the old scrubber: on tablets, CustomTwixlReaderAndroidActivity shows its top bar (with the bookmark) with it
            from.startActivity(new TwixlIntent(from, from.getString(R.string.twixl_api_key), toRead, true));
        } catch (RuntimeException refused) {
            // The exception's message is shown as the reason the issue did not open.
            Toast.makeText(from, refused.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
