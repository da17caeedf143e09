/*
 * Starts the reader from its standalone start on the actions publication and checks what taps on
 * its page and tp-links change. Before each test, the reader's static state is reset, every media
 * file is made playable, the publication is delivered as an OBB and the start is followed from
 * LandingActivity to TwixlReaderAndroidActivity. Taps go through the private tap helper, which
 * maps a point of the 768 x 1024 page space into the current article's scroll view with the
 * reader's offset and scale. tp-links go straight to TpLinkUtil.tpLinkDetect, and assertHandled
 * lets background page loads finish before it reads the current article and page.
 */
package com.allalin.androidreader;

import static com.allalin.androidreader.ReaderTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.ScrollView;

import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.webview.UIWeboverlay;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.topbar.BookmarkHandler;
import com.allalin.androidreader.util.TpLinkUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Buttons and actions, web viewers, web overlays and tp-links on a page of the reader, from its
 * standalone start with the test publication publications/actions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // StandaloneStartTest's sandbox: UnzipTask loads its native library once per JVM
public class ReaderActionsTest {
    /**
     * Folder of the publication handed to deliverObb; the tests tap its buttons, states, movie,
     * sound and web views at fixed page coordinates.
     */
    private static final File PUBLICATION = new File("src/test/resources/publications/actions");

    private TwixlReaderAndroidActivity reader;

    /** As in a fresh process: no articles, paths, reading position or sound of another test. */
    @After
    public void forgetTheReader() {
        // Static fields outlive a test within one JVM, so each piece the reader keeps statically
        // is cleared here; without this, a later test would see the articles, paths, reading
        // position or sound of an earlier one.
        TwixlReaderAndroidActivity.articles = new ArrayList<>();
        FileLocator.reset();
        ReaderApplication.reset();
        UISound.mSound = null;
        UISound.audiostream = null;
    }

    @Before
    public void startReader() throws Exception {
        // Resetting before the start as well means the first test to run begins from the same
        // state as those that follow it.
        forgetTheReader();
        // every media file of the publication is playable, one second long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ReaderTestSupport.deliverObb(RuntimeEnvironment.getApplication(), PUBLICATION);
        // The first settle lets the landing screen finish its start work; followStart then takes
        // the activity it launched, and the second settle lets the reader lay out its first
        // article before any tap.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ReaderTestSupport.settle();
        reader = ReaderTestSupport.followStart(landing, TwixlReaderAndroidActivity.class).get();
        ReaderTestSupport.settle();
    }

    @Test
    public void buttonActionsChangeWhatTheReaderShows() throws Exception {
        ViewGroup page = reader.getInteractiveContainer();
        MultistateViewFlipper multistate = (MultistateViewFlipper) page.findViewById(7);
        assertEquals("states/s1.png", shown(multistate));
        // The action buttons lie in a row at page y 45, one every 100 page units across, so each
        // tap reaches the next button.
        tap(45, 45); // slideshow: next state
        assertEquals("states/s2.png", shown(multistate));
        tap(145, 45); // slideshow: go to state s3
        assertEquals("states/s3.png", shown(multistate));
        tap(245, 45); // slideshow: previous state
        assertEquals("states/s2.png", shown(multistate));

        tap(345, 45); // movie 5: play
        // Playing movie 5 puts a TextureView tagged 5 inside the view tagged movie5; before that
        // the view holds no such child.
        assertTrue(page.findViewWithTag("movie5").findViewWithTag(5) instanceof TextureView);

        tap(445, 45); // sound 3: play
        File wav = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "sounds/click.wav");
        // The sound plays from the publication's copy in the app's external files folder, so its
        // data source is that file's path.
        assertEquals(DataSource.toDataSource(wav.getPath()), shadowOf(UISound.audiostream).getDataSource());
        assertTrue(UISound.audiostream.isPlaying());

        tap(545, 45); // web link: the embedded browser opens on it
        WebView browser = find(reader.mEmbeddedWebview, WebView.class);
        // Only the URL the browser was asked to load is checked.
        assertEquals("http://127.0.0.1:9/page.html", shadowOf(browser).getLastLoadedUrl());
        reader.mEmbeddedWebview.findViewById(R.id.bWebviewDone).performClick();
        // The Done button detaches the embedded browser from the reader's layout.
        assertNull(reader.mEmbeddedWebview.getParent());

        tap(645, 45); // standalone action: page link to article "second", page 2
        // Article "second" is index 1 and its page 2 is position 1, both counted from zero.
        assertEquals(1, ReaderApplication.currentArticle);
        assertEquals(1, ReaderApplication.getCurrentPagePosition());
    }

    @Test
    public void webViewerShowsLocalHtmlOfThePublication() throws Exception {
        WebView viewer = find(reader.getInteractiveContainer(), UIWebview.class);
        String url = shadowOf(viewer).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:"));
        File html = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "WebResources/viewer.html");
        // Both sides are made canonical, so a relative or linked external files path still
        // compares equal.
        assertEquals(html.getCanonicalFile(), new File(Uri.parse(url).getPath()).getCanonicalFile());
    }

    @Test
    public void backAfterAFullscreenVideoOfTheWebViewerGoesBackInItsPages() throws Exception {
        UIWebview viewer = find(reader.getInteractiveContainer(), UIWebview.class);
        WebChromeClient chrome = shadowOf(viewer).getWebChromeClient();
        // The callback handed over is the chrome client's own onHideCustomView, so leaving the
        // video runs the client's normal hide path.
        chrome.onShowCustomView(new FrameLayout(reader), chrome::onHideCustomView); // the engine hides the video when told
        shadowOf(viewer).setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back is used up leaving the fullscreen video; only the second goes back a
        // page, so goBack is counted once.
        assertTrue(viewer.onKeyDown(KeyEvent.KEYCODE_BACK, back)); // leaves the video
        assertFalse(viewer.inCustomView());
        assertTrue(viewer.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(viewer).getGoBackInvocations());
    }

    @Test
    public void webOverlayOpensAndClosesByItsCloseViewAndByTpClose() throws Exception {
        ViewGroup article = (ViewGroup) reader.getScrollView(ReaderApplication.currentArticle).getChildAt(0);
        tap(45, 145);
        UIWeboverlay overlay = find(article, UIWeboverlay.class);
        WebView web = find(overlay, WebView.class);
        ViewGroup.LayoutParams popup = overlay.getChildAt(0).getLayoutParams();
        // The popup is 400 x 300 page units times the reader scale, truncated to int; at scale 1.5
        // it is 600x450.
        assertEquals((int) (ReaderApplication.scale * 400) + "x" + (int) (ReaderApplication.scale * 300), popup.width + "x" + popup.height);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("WebResources/overlay.html"));
        // the overlay's page follows its link to tp-close://self
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tp-close://self");
        // Following tp-close removes the overlay from the article, just as its close view does
        // below.
        assertNull(find(article, UIWeboverlay.class));

        tap(45, 145);
        overlay = find(article, UIWeboverlay.class);
        overlay.findViewWithTag("closeview").performClick();
        assertNull(find(article, UIWeboverlay.class));
    }

    @Test
    public void bookmarkTpLinksAddAndRemoveTheBookmarkWithoutOpeningTheBrowser() throws Exception {
        tap(145, 145); // tp-bookmark://add
        // The bookmark is on article 0, page 0, the page the reader opens on; the browser staying
        // hidden shows the link was not loaded as a web page.
        assertTrue(new BookmarkHandler(reader).isBookmark(0, 0));
        assertFalse(reader.EmbeddedWebviewerShown);
        tap(245, 145); // tp-bookmark://remove
        assertFalse(new BookmarkHandler(reader).isBookmark(0, 0));
        assertFalse(reader.EmbeddedWebviewerShown);
    }

    @Test
    public void aTapHitsTheButtonOnTopOfTheMovieAndOnlyATapOnNothingTogglesTheToolbar() throws Exception {
        ViewGroup page = reader.getInteractiveContainer();
        // The toolbar's state before the taps is kept, so the test only checks whether it changes.
        boolean toolbar = reader.getSupportActionBar().isShowing();
        tap(245, 445); // the button (go to state s2) drawn over movie 5
        assertEquals("states/s2.png", shown((MultistateViewFlipper) page.findViewById(7)));
        assertNull(page.findViewWithTag("movie5").findViewWithTag(5));
        tap(50, 350); // movie 5 beside the button
        assertTrue(page.findViewWithTag("movie5").findViewWithTag(5) instanceof TextureView);
        // Neither the button tap nor the movie tap changed the toolbar.
        assertEquals(toolbar, reader.getSupportActionBar().isShowing());
        tap(700, 150); // nothing there
        assertEquals(!toolbar, reader.getSupportActionBar().isShowing());
    }

    @Test
    public void everyTpLinkIsHandledAndDoesItsEffect() throws Exception {
        assertHandled("tp-pagelink://second/2", 1, 1);
        assertHandled("tp-first-page://show", 1, 0);
        assertHandled("tp-next-page://show", 1, 1);
        assertHandled("tp-previous-page://show", 1, 0);
        assertHandled("tp-last-page://show", 1, 1);
        assertHandled("tp-article-top://show", 1, 0);
        assertHandled("tp-article-bottom://show", 1, 1);
        assertHandled("tp-previous-article://show", 0, 0);
        assertHandled("tp-next-article://show", 1, 0);
        assertHandled("tp-first-article://show", 0, 0);
        assertHandled("tp-last-article://show", 1, 0);
        assertHandled("navto://actions", 0, 0);
        assertHandled("tp-history://back", 1, 0);

        assertHandled("tp-toolbar://hide", 1, 0);
        assertFalse(reader.getSupportActionBar().isShowing());
        assertHandled("tp-toolbar://show", 1, 0);
        assertTrue(reader.getSupportActionBar().isShowing());
        assertHandled("tp-toolbar://toggle", 1, 0);
        assertFalse(reader.getSupportActionBar().isShowing());

        View toc = reader.findViewById(R.id.rlTOC);
        assertHandled("tp-toc://show", 1, 0);
        assertEquals(View.VISIBLE, toc.getVisibility());
        // The panel is hidden between links, so each show below is seen from a hidden panel.
        reader.topbarHideTOC();
        assertHandled("tp-bookmarks://show", 1, 0);
        assertEquals(View.VISIBLE, toc.getVisibility());
        reader.topbarHideTOC();
        assertHandled("tp-search://second", 1, 0);
        assertEquals(View.VISIBLE, toc.getVisibility());
        assertEquals("second", ((SearchView) reader.findViewById(R.id.rlTopbarSearch)).getQuery().toString());

        assertHandled("tp-bookmark://add", 1, 0);
        assertTrue(new BookmarkHandler(reader).isBookmark(1, 0));
        assertHandled("tp-bookmark://remove", 1, 0);
        assertFalse(new BookmarkHandler(reader).isBookmark(1, 0));

        ImageView music = reader.findViewById(R.id.bBackgroundMusicIndicator);
        // Article 0 has the background music; pausing shows the play icon and resuming shows the
        // pause icon again.
        assertHandled("tp-first-article://show", 0, 0); // the article with music
        assertHandled("tp-background-music://pause", 0, 0);
        assertEquals(R.drawable.bg_music_play, shadowOf(music.getDrawable()).getCreatedFromResId());
        assertHandled("tp-background-music://resume", 0, 0);
        assertEquals(R.drawable.bg_music_pause, shadowOf(music.getDrawable()).getCreatedFromResId());

        assertHandled("tp-appstore-rating://show", 0, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rateButtonWithoutAStoreAppClosesTheRatingDialog() throws Exception {
        // With activity checking on, starting an activity that no app resolves throws, as on a
        // device without a store app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app handles market:// links
        assertTrue(TpLinkUtil.tpLinkDetect(reader, "tp-appstore-rating://show"));
        Dialog rating = ShadowDialog.getLatestDialog();
        find(rating.getWindow().getDecorView(), Button.class).performClick(); // Rate now
        assertFalse(rating.isShowing());
    }

    /** The link is handled as a tp-link and leaves the reader on the given article and page. */
    private void assertHandled(String url, int article, int page) throws InterruptedException {
        // The URL is the failure message, so a failing assertion names the link.
        assertTrue(url, TpLinkUtil.tpLinkDetect(reader, url));
        // Ten rounds of 100 ms looper time plus 20 ms real sleep, about 1 s on the looper and 200
        // ms of wall time, let the background loads finish and post the snap to the page.
        for (int i = 0; i < 10; i++) { // pages load in the background, then the page snaps to them
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Article and page are compared as one "article/page" string, so a failure shows both
        // values.
        assertEquals(url, article + "/" + page, ReaderApplication.currentArticle + "/" + ReaderApplication.getCurrentPagePosition());
    }


    /** The file of the state the multistate shows. */
    private static Object shown(MultistateViewFlipper multistate) {
        // The state's first child carries its file as tag, such as states/s2.png.
        return ((ViewGroup) multistate.getCurrentView()).getChildAt(0).getTag();
    }

    /** Taps the page at a point of the publication's page space (768 x 1024). */
    private void tap(double pageX, double pageY) throws InterruptedException {
        ScrollView page = reader.getScrollView(ReaderApplication.currentArticle);
        // With offsetX 10 and scale 2, page x 45 lands at 100 in the scroll view; the point is
        // relative to the scroll view, not the window.
        float x = (float) (ReaderApplication.offsetX + pageX * ReaderApplication.scale);
        float y = (float) (ReaderApplication.offsetY + pageY * ReaderApplication.scale);
        ReaderTestSupport.tap(page, x, y);
        // 300 ms of looper time passes the toolbar's 250 ms delay, so a toggle has happened before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the toolbar shows or hides after 250 ms
        ReaderTestSupport.settle();
    }
}
