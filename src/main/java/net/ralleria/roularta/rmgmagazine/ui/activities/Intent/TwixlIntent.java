/*
 * Builds the launch intent for the custom reader activity for one publication. The constructor
 * first sets static state shared with the reader library and the application: the app context, the
 * content sub-path and the current publication. It then validates the API key, so those statics
 * change even when validation fails. After construction a caller may pick a start point with one
 * of the two page setters. Each setter removes the other's article extra, so the setter called
 * last decides which article is opened.
 */
package net.ralleria.roularta.rmgmagazine.ui.activities.Intent;

import android.content.Context;
import android.content.Intent;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.staticlib.TwixlReaderApiKey;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.ui.activities.CustomTwixlReaderAndroidActivity;

/**
 * Intent to start the reader with
 */
public class TwixlIntent extends Intent {

    public TwixlIntent(final Context context, String apiKey,
                       Publication currentTwixlPublication, boolean useOldScrubber) {
        super();
        ReaderApplication.setAppContext(context);
        // The sub-path is built from the publication key. For example, key "X1" gives
        // ".LV/pdf/X1/TWIXL_LAYOUT/twixl", and the same value is later sent as the appPath extra.
        ReaderApplication.subPath = ".LV/pdf/"
                + currentTwixlPublication.getPublicationKey() + "/TWIXL_LAYOUT/twixl";
        RMGApplication.currentTwixlPublication = currentTwixlPublication;
        TwixlReaderApiKey apikey = new TwixlReaderApiKey(apiKey, context);
        CustomTwixlReaderAndroidActivity
                .setPublicationkey(currentTwixlPublication.getPublicationKey());
        // An invalid key aborts construction with an unchecked exception carrying the key's error
        // text. In that case no target class or extras are set.
        if (!apikey.isValid()) {
            throw new RuntimeException(apikey.getError());
        } else {
            setClass(context, CustomTwixlReaderAndroidActivity.class);
            // pass app path and app type (library) to the next activity
            putExtra("appPath", ReaderApplication.subPath);
            putExtra("appType", "library");
            putExtra("showNagScreen", apikey.getShowNagScreen());
            putExtra("useOldScrubber", useOldScrubber);
            Util.readPlist(context);
        }
    }

    /**
     * Set a specific article and page to view.
     * 
     * @param articleName
     *            name of the story
     * @param page
     *            non-negative page value
     */
    public void setPageForArticleName(String articleName, int page) {
        TMLog.ed(getClass(), "setPageForArticleName");
        if (page < 0) {
            // A negative page is rejected before any extra is written. Zero is accepted, so valid
            // pages are zero or greater.
            throw new NullPointerException("Page must be greater than 0");
        }
        putExtra("gotoPage", page);
        putExtra("gotoStringArticle", articleName);
        // Removing the numeric article key leaves only the named one, so the intent carries a
        // single article selector.
        if (getExtras().containsKey("gotoIntArticle")) {
            removeExtra("gotoIntArticle");
        }
    }

    /**
     * Set a specific article and page to view.
     * 
     * @param articleNumber
     *            number of the story
     * @param page
     *            non-negative page value
     */
    public void setPageForArticleNumber(int articleNumber, int page) {
        TMLog.ed(getClass(), "setPageForArticleNumber");
        if (page < 0) {
            throw new NullPointerException("Page must be greater than 0");
        }
        putExtra("gotoPage", page);
        putExtra("gotoIntArticle", articleNumber);
        // Mirror of the named setter: the string key is cleared so the article number stands
        // alone.
        if (getExtras().containsKey("gotoStringArticle")) {
            removeExtra("gotoStringArticle");
        }
    }
}
