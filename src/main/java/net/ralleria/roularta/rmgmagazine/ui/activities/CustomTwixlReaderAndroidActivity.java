/*
 * Reader activity that extends the base reader. It fixes the orientation (portrait on phones,
 * landscape otherwise), starts with an empty static article list and no saved state, and listens
 * for reader broadcasts from onCreate until onDestroy. On non-phone devices it wraps the reader
 * view in its own layout, with a top bar that follows the scrubber's visibility and hides after a
 * timeout, and a bookmark button. A bookmark is one article and page pair stored per publication
 * key. Toggling it notifies the application's bookmark observers, and the icon turns white when
 * the shown page is the bookmarked one and black otherwise. An IndexOutOfBoundsException from the
 * base onStart, or a NullPointerException from the base renderXML, closes the activity.
 */
package net.ralleria.roularta.rmgmagazine.ui.activities;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.Properties;
import com.allalin.androidreader.scrubber.UIScrubber;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.receiver.TwixlReceiver;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class CustomTwixlReaderAndroidActivity extends
        TwixlReaderAndroidActivity {

    private Handler autoHideHandler;
    private RelativeLayout topBar;
    private ImageView bookmarkImage;

    private Runnable autoHideRunnable;
    private TwixlReceiver twixlReceiver;
    /**
     * Static, so it is shared by every instance. It must be set through setPublicationkey before
     * the reader opens, because every bookmark read and write is keyed on it.
     */
    private static String publicationkey;

    public static void setPublicationkey(String publicationkey) {
        CustomTwixlReaderAndroidActivity.publicationkey = publicationkey;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested before the base onCreate runs.
        setOrientation();
        // Replaces the base class's static article list with an empty one, so articles from an
        // earlier reader are not kept.
        TwixlReaderAndroidActivity.articles = new ArrayList<>();
        // Passing null means the base class never sees the saved state.
        super.onCreate(null);

        // the reader's events (sendMessageBack: an implicit broadcast named after the package) go to the app's tracking
        twixlReceiver = new TwixlReceiver();
        IntentFilter readerEvents = new IntentFilter(getPackageName());
        // RECEIVER_NOT_EXPORTED, an export flag that can be given from Android 13, limits delivery
        // to broadcasts from the app itself. Older versions register without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(twixlReceiver, readerEvents, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(twixlReceiver, readerEvents);

        RMGApplication.getInstance().setBaseActivityContext(this);
        ReaderApplication.reset();

        // Everything in this block exists only on non-phone devices. On phones, topBar,
        // bookmarkImage and autoHideHandler stay null, which is why the methods that use them
        // check isPhone or null first.
        if (!Utils.isPhone(this)) {
            setContentView(R.layout.twixl_activity);

            RelativeLayout layout = (RelativeLayout) findViewById(R.id.twixl_content);
            // The base class's reader view is placed inside this activity's own layout.
            layout.addView(this.root);

            autoHideHandler = new Handler();

            topBar = (RelativeLayout) findViewById(R.id.topbar);
            autoHideRunnable = new Runnable() {

                @Override
                public void run() {
                    topBar.setVisibility(View.GONE);

                }
            };


            bookmarkImage = (ImageView) findViewById(R.id.toolbar_bookmark);
            bookmarkImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setBookMark();
                }
            });
        }

    }


    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate, so each instance registers and unregisters
        // exactly once.
        unregisterReceiver(twixlReceiver);
        super.onDestroy();
    }

    private void setOrientation() {
        if (Utils.isPhone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
        } catch (java.lang.IndexOutOfBoundsException e) {
            // An IndexOutOfBoundsException from the base onStart closes the activity instead of
            // crashing it.
            finish();
        }
    }

    @Override
    public void renderXML() {
        // Rendering is skipped when there are no articles. A NullPointerException from the base
        // rendering closes the activity.
        if (articles != null && articles.size() > 0) {
            try {
                super.renderXML();
            } catch (NullPointerException e) {
                finish();
            }
        }
    }

    @Override
    public void toggleTopbar() {
        super.toggleTopbar();
        if (!Utils.isPhone(this)) {
            final UIScrubber scrubber = (UIScrubber) findViewById(R.id.oldScrubberBottomBar);
            Handler handler = new Handler();
            // Checks the scrubber 250 ms after the base toggle and copies its state to the top
            // bar. A visible scrubber shows the bar and restarts the hide timer, and a hidden one
            // hides the bar and cancels the timer.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (scrubber.getVisibility() == View.VISIBLE) {
                        topBar.setVisibility(View.VISIBLE);
                        resetAutoHideHandler();
                    } else {
                        topBar.setVisibility(View.GONE);
                        removeAutoHideCallback();
                    }

                }
            }, 250);

        }
    }

    @Override
    public void tapCheck(double absoluteInchX, double absoluteInchY) {
        super.tapCheck(absoluteInchX, absoluteInchY);
        if (!Utils.isPhone(this)) {
            final UIScrubber scrubber = (UIScrubber) findViewById(R.id.oldScrubberBottomBar);
            // The base tap handling runs first. If the scrubber is still visible afterwards, the
            // top bar is hidden at once and the pending auto-hide is dropped.
            if (scrubber.getVisibility() == View.VISIBLE) {
                topBar.setVisibility(View.GONE);
                removeAutoHideCallback();
            }
        }
    }

    private void resetAutoHideHandler() {
        // Cancelling first keeps at most one hide pending, so each call restarts the full timeout.
        removeAutoHideCallback();
        autoHideHandler.postDelayed(autoHideRunnable, Properties.DEFAULT_SCRUBBER_TIMEOUT);
    }

    private void removeAutoHideCallback() {
        autoHideHandler.removeCallbacks(autoHideRunnable);
    }

    private void setBookMark() {

        Utils.debugLog("CLICK ON BOOKMARK");
        int article = ReaderApplication.currentArticle;
        // The page comes from the reader's article-to-page map for the current article.
        int page = ReaderApplication.articlemap.get(article);

        int savedArticle = SharedPreferencesManager.getTwixlBookmarkArticle(this, publicationkey);
        int savedPage = SharedPreferencesManager.getTwixlBookmarkPage(this, publicationkey);

        // This is a toggle. If the stored pair matches the current article and page, both are
        // reset to 0. Otherwise the current pair replaces the stored one. With a bookmark at
        // article 3, page 5, tapping there clears it, and tapping on article 4 moves it.
        if (savedArticle == article && savedPage == page) {
            SharedPreferencesManager.setTwixlBookmarkArticle(getApplicationContext(), publicationkey, 0);
            SharedPreferencesManager.setTwixlBookmarkPage(getApplicationContext(), publicationkey, 0);
            RMGApplication.getInstance().getBookmarkObservable().setToChanged();
            // Both branches notify the observers with the publication key, so listeners can tell
            // which publication's bookmark changed.
            RMGApplication.getInstance().getBookmarkObservable().notifyObservers(publicationkey);
            // bookmark removed
            if (!Utils.isPhone(this)) {
                bookmarkImage.setColorFilter(Color.BLACK);
            }
        } else {
            SharedPreferencesManager.setTwixlBookmarkArticle(getApplicationContext(), publicationkey, article);
            SharedPreferencesManager.setTwixlBookmarkPage(getApplicationContext(), publicationkey, page);
            RMGApplication.getInstance().getBookmarkObservable().setToChanged();
            RMGApplication.getInstance().getBookmarkObservable().notifyObservers(publicationkey);
            if (!Utils.isPhone(this)) {
                bookmarkImage.setColorFilter(Color.WHITE);
            }
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // Re-checked on every scroll callback so the icon follows the page being shown.
        checkForBookmark();
    }

    private void checkForBookmark() {
        int article = ReaderApplication.currentArticle;
        int page = ReaderApplication.articlemap.get(article);

        int savedArticle = SharedPreferencesManager.getTwixlBookmarkArticle(this, publicationkey);
        int savedPage = SharedPreferencesManager.getTwixlBookmarkPage(this, publicationkey);
        if (savedArticle == article && savedPage == page) {
            // The icon exists only on non-phone devices, hence the null check.
            if (bookmarkImage != null) {
                bookmarkImage.setColorFilter(Color.WHITE);
            }
        } else {
            if (bookmarkImage != null) {
                bookmarkImage.setColorFilter(Color.BLACK);
            }
        }
    }


    /**
     * A page change re-checks the bookmark so the icon matches the new page.
     */
    public void onPageChanged(int pageNumber) {
        checkForBookmark();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles the item first and its result is ignored. On phones, menu item id
        // 1 toggles the bookmark and returns true. Everything else returns false.
        super.onOptionsItemSelected(item);
        if (Utils.isPhone(this)) {
            switch (item.getItemId()) {
                case 1:
                    setBookMark();
                    return true;
            }
        }
        return false;
    }


}
