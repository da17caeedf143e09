package net.ralleria.roularta.rmgmagazine.ui.reader;

import android.app.Activity;
import android.widget.Toast;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.ui.activities.Intent.TwixlIntent;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

import java.util.Observable;
import java.util.Observer;

/**
 * Opens a downloaded issue in the tablet (interactive) layout when the download reports it ready
 * through RMGApplication's interactive reader observable. The reader's API key comes from the
 * setting twixl_api_key; an invalid key is refused by TwixlIntent and the user is told why.
 */
public class TwixlReader implements Observer {
    private static TwixlReader instance;
    private Publication publication;
    private Activity activity;

    private TwixlReader() {
        RMGApplication.getInstance().getTwixlReaderObservable().addObserver(this);
    }

    public static synchronized TwixlReader getInstance() {
        if (instance == null)
            instance = new TwixlReader();
        return instance;
    }

    public void setPublication(Publication publication) {
        this.publication = publication;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void update(Observable observable, Object data) {
        final Publication toRead = publication;
        final Activity from = activity;
        // A cancelled or failed download also reports; only a layout on disk is opened.
        if (toRead == null || from == null || !Utils.Publication.tabletVersionIsPresent(toRead.getPublicationKey()))
            return;
        from.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // the old scrubber: on tablets, CustomTwixlReaderAndroidActivity shows its top bar (with the bookmark) with it
                    from.startActivity(new TwixlIntent(from, from.getString(R.string.twixl_api_key), toRead, true));
                } catch (RuntimeException refused) {
                    Toast.makeText(from, refused.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
