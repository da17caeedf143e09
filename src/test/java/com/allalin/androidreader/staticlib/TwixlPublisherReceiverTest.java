/*
 * Checks the reader's library mode from the host's side. A HostReceiver is registered for the
 * app's package name as its broadcast action; it logs each callback and hands back one banner view
 * on each article change. The test copies the media publication and starts the reader with library
 * extras. It then swipes to the next article and checks the log, that the banner sits in the
 * reader's interactive container and is shown, and that stopPublication finishes the activity.
 */
package com.allalin.androidreader.staticlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.RelativeLayout;

import com.allalin.androidreader.MediaTestSupport;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader run as a library: a host app starts it with the extras TwixlIntent puts (past the API
 * key check), hears its broadcasts through a TwixlPublisherReceiver and adds its own views.
 */
@RunWith(RobolectricTestRunner.class)
public class TwixlPublisherReceiverTest {

    /** The host app's receiver: notes what it hears and puts a banner on each new article. */
    static class HostReceiver extends TwixlPublisherReceiver {
        /**
         * One string per callback, in arrival order. The test reads entry 0 directly and otherwise
         * only checks membership, so the order of later calls is not fixed.
         */
        final List<String> heard = new ArrayList<>();
        /**
         * This holds the last banner made. It is replaced on every article change, so after the
         * swipe it is the second article's banner.
         */
        View banner;

        @Override
        public void publicationLoaded(Context context, Article article, Page page, Boolean isPortrait) {
            heard.add("loaded " + article.getName());
        }

        @Override
        public ArrayList<View> onArticleChange(Context context, Article article, Page page, Boolean isPortrait) {
            heard.add("article " + article.getName() + " page " + page.getNumber());
            // A fresh view is made on each call, with fixed 200 x 40 RelativeLayout params. The
            // reader must attach the returned views to its interactive container.
            banner = new View(context);
            banner.setLayoutParams(new RelativeLayout.LayoutParams(200, 40));
            ArrayList<View> views = new ArrayList<>();
            views.add(banner);
            return views;
        }

        @Override
        public ArrayList<View> onPageChange(Context context, Article article, Page page, Boolean isPortrait) {
            heard.add("page " + page.getNumber());
            // Returning null adds no host views on a page change; only the call itself is logged.
            return null;
        }

        @Override
        public void assetDidLoad(Context context, String assetPath, Article article, Page page, Boolean isPortrait) {
            heard.add("asset " + assetPath);
        }
    }

    @Test
    public void hostHearsTheArticleChangeAndShowsItsViewOnTheNewPageAndCanCloseTheReader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileUtils.copyDirectory(MediaTestSupport.MEDIA, new File(app.getExternalFilesDir(null), "library/media"));
        HostReceiver receiver = new HostReceiver();
        // The filter's action is the package name, so the receiver hears only broadcasts sent with
        // that action. Because it is not exported, only senders inside the app reach it.
        app.registerReceiver(receiver, new IntentFilter(app.getPackageName()), Context.RECEIVER_NOT_EXPORTED);

        // These are the extras TwixlIntent puts. appPath matches the folder copied into above.
        Intent start = new Intent(app, TwixlReaderAndroidActivity.class)
                .putExtra("appPath", "library/media")
                .putExtra("appType", "library")
                .putExtra("showNagScreen", true)
                .putExtra("useOldScrubber", false);
        TwixlReaderAndroidActivity reader = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, start).setup().get();
        ReaderTestSupport.settle();
        assertEquals("movies", TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle).getName());
        // Entry 0 must be the load of the opening article, movies, before any article or page
        // change.
        assertEquals("loaded movies", receiver.heard.get(0));

        // the user swipes to the next article
        ReaderTestSupport.swipe(reader.getWindow().getDecorView(), 300, 200, 100, 200);
        // frames is run on the reader and then settle, so the pager's move and the new article's
        // callbacks are delivered before the checks below.
        MediaTestSupport.frames(reader, 800);
        ReaderTestSupport.settle();

        assertEquals(1, ReaderApplication.currentArticle);
        assertTrue(receiver.heard.contains("asset MediaResources/clip.mp4")); // the page's autoplay movie
        assertTrue(receiver.heard.contains("article autoplay page 1"));
        // assertSame requires the banner returned from onArticleChange to be a direct child of the
        // interactive container, not merely somewhere in the window.
        assertSame(reader.getInteractiveContainer(), receiver.banner.getParent());
        assertTrue(receiver.banner.isShown());

        // Stopping through the static API must finish the reader activity that this test started.
        TwixlPublisherAPI.stopPublication(false);
        assertTrue(reader.isFinishing());
    }
}
