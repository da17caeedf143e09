/*
 * Drives the reader end to end on the sample publication. Each test delivers the publication as an
 * OBB, starts LandingActivity, follows its start of TwixlReaderAndroidActivity and settles, then
 * feeds synthetic touches and clicks. It then checks the static reading position in
 * ReaderApplication and what is drawn. Screens are rendered into bitmaps under native graphics,
 * and a page counts as shown when the screen's centre pixel equals the centre pixel of that page's
 * image in the sample folder. StrictMode's file URI check is switched off between tests and turned
 * on only by the two share tests.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.allalin.androidreader.util.TpLinkUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

/**
 * Moving through the sample publication as a reader does, from the standalone start: swiping
 * pages and articles, the contents panel with its search, bookmarks kept in the favourites, and
 * sharing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderNavigationTest {

    /** The reader keeps its position and publication in static fields; each test starts afresh. */
    @Before @After
    public void clearReaderState() throws Exception {
        ReaderApplication.reset();
        FileLocator.reset();
        TwixlReaderAndroidActivity.articles = new ArrayList<>();
        // The share tests turn death on file URI exposure on, so it is turned off again here to
        // keep that stricter mode from carrying into the next test.
        StrictMode.disableDeathOnFileUriExposure();
        // so does the file provider with the roots it resolved, and each test has its own storage folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, so get(null) reads it without an instance, and
        // getDeclaredField throws NoSuchFieldException if FileProvider has no field of that name.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * The OBB has to be in the OBB folder before LandingActivity is set up. Each settle lets
     * pending main-looper and background work run, so the landing's start of the reader is
     * recorded before followStart reads it. followStart throws an AssertionError if the last
     * started activity is not the reader. The controller rather than the activity is returned so a
     * test can recreate it.
     */
    private static ActivityController<TwixlReaderAndroidActivity> startReader() throws Exception {
        ReaderTestSupport.deliverObb(RuntimeEnvironment.getApplication());
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ReaderTestSupport.settle();
        ActivityController<TwixlReaderAndroidActivity> reader = ReaderTestSupport.followStart(landing, TwixlReaderAndroidActivity.class);
        ReaderTestSupport.settle();
        return reader;
    }

    /** Runs a second of frames as the display would (clock and drawing, which drive the scrollers); returns the screen. */
    private static Bitmap frames(View any) throws Exception {
        // Drawing from the root captures the whole window, at the root's laid-out width and
        // height.
        View root = any.getRootView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // 60 steps of 16 ms advance the looper clock by 960 ms, about 60 frames a second, and each
        // draw in between is what lets the scrollers move.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(screen));
        }
        // Once the frames have run, settle lets any remaining tasks finish, and the final draw
        // captures the state they leave, which is what the assertions compare.
        ReaderTestSupport.settle();
        root.draw(new Canvas(screen));
        return screen;
    }

    /**
     * swipe sends ten moves over 110 ms, and frames then lets the resulting scroll or snap finish
     * before the screen is returned.
     */
    private static Bitmap drag(View v, float x0, float y0, float x1, float y1) throws Exception {
        ReaderTestSupport.swipe(v, x0, y0, x1, y1);
        return frames(v);
    }

    /** Taps a spot of the page with nothing interactive on it: the reader shows its bars. */
    private static void tapPage(TwixlReaderAndroidActivity reader) throws Exception {
        // The tap goes to the current article's scroll view at (10, 350). frames lets the bars
        // appear before callers click bTOC or bShare, which sit in them.
        View page = reader.getScrollView(ReaderApplication.currentArticle);
        ReaderTestSupport.tap(page, 10, 350);
        frames(page);
    }

    private static int centreOf(Bitmap b) {
        // Integer halves of the size, for example (160, 240) on a 320 × 480 bitmap.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static int centreOfPage(String file) throws Exception {
        // Decodes the full-size page image straight from the sample folder, and try-with-resources
        // closes the stream.
        try (InputStream in = new FileInputStream(new File(ReaderTestSupport.SAMPLE, "pages/" + file))) {
            return centreOf(BitmapFactory.decodeStream(in));
        }
    }

    /** The rows the list shows, as "title / subtitle; ". */
    private static String rows(ListView list) throws Exception {
        // frames first lets the list lay out its rows after a filter or tab change. Only attached
        // children are read, so rows scrolled out of view are left out. Two rows give, for
        // example, "Article One / Links and a multistate; Article Two / Single page; ".
        frames(list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            s.append(((TextView) row.findViewById(R.id.tvTocName)).getText()).append(" / ")
             .append(((TextView) row.findViewById(R.id.tvTocSubtitle)).getText()).append("; ");
        }
        return s.toString();
    }

    /**
     * A swipe upward from y 400 to 100 on article 0 moves vertically to page index 1. A swipe
     * leftward on the view pager, from x 300 to 20, then moves to article index 1, back at page 0.
     * Each step is checked both by the stored position and by the drawn page.
     */
    @Test
    public void swipingUpTurnsThePageAndSwipingLeftOpensTheNextArticle() throws Exception {
        TwixlReaderAndroidActivity reader = startReader().get();

        Bitmap screen = drag(reader.getScrollView(0), 160, 400, 160, 100);
        assertEquals(1, ReaderApplication.getCurrentPagePosition());
        assertEquals(centreOfPage("article-one_2_full.png"), centreOf(screen));

        screen = drag(reader.findViewById(R.id.myviewpager), 300, 200, 20, 200);
        assertEquals(1, ReaderApplication.currentArticle);
        assertEquals(0, ReaderApplication.getCurrentPagePosition());
        assertEquals(centreOfPage("article-two_1_full.png"), centreOf(screen));
    }

    /**
     * After moving to page index 1, a press that drifts 2 px is sent, then a drag of 25 px (400 to
     * 375). The page must stay at index 1, so the drifting tap must leave nothing that makes the
     * short drag count as a turn.
     */
    @Test
    public void aShortDragAfterATapWhoseFingerMovedALittleKeepsThePage() throws Exception {
        TwixlReaderAndroidActivity reader = startReader().get();
        View page = reader.getScrollView(0);
        drag(page, 160, 400, 160, 100); // to page 2
        ReaderTestSupport.drag(page, 10, 100, 12, 102); // a tap, the finger moving a little
        frames(page);

        drag(page, 160, 400, 160, 375); // shorter than a fifteenth of the page: snaps back
        assertEquals(1, ReaderApplication.getCurrentPagePosition());
    }

    @Test
    public void theContentsListTheArticlesSearchFiltersThePagesAndPickingOneOpensIt() throws Exception {
        TwixlReaderAndroidActivity reader = startReader().get();
        // Showing the bars first makes bTOC available to click.
        tapPage(reader);
        reader.findViewById(R.id.bTOC).performClick();
        ListView list = reader.findViewById(R.id.lvTOC);
        assertEquals("Article One / Links and a multistate; Article Two / Single page; ", rows(list));

        SearchView search = reader.findViewById(R.id.rlTopbarSearch);
        ((TextView) search.findViewById(search.getResources().getIdentifier("search_src_text", "id", "android"))).setText("back");
        assertEquals("Article Two / Page 1; ", rows(list));

        // The single remaining row opens article index 1 and hides the contents panel rlTOC.
        list.getChildAt(0).performClick();
        Bitmap screen = frames(list);
        assertEquals(1, ReaderApplication.currentArticle);
        assertEquals(View.GONE, reader.findViewById(R.id.rlTOC).getVisibility());
        assertEquals(centreOfPage("article-two_1_full.png"), centreOf(screen));
    }

    @Test
    public void aBookmarkedPageIsStillInTheFavouritesAfterTheReaderIsRecreated() throws Exception {
        // The controller is kept so the activity can be recreated later in the test.
        ActivityController<TwixlReaderAndroidActivity> controller = startReader();
        drag(controller.get().getScrollView(0), 160, 400, 160, 100);
        tapPage(controller.get());
        ArrayList<View> bookmark = new ArrayList<>();
        // The bookmark button is found in the whole window by its content description "Bookmarks",
        // not by id, and its first match is clicked while page index 1 is shown.
        controller.get().getWindow().getDecorView().findViewsWithText(bookmark, "Bookmarks", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        bookmark.get(0).performClick();

        TwixlReaderAndroidActivity reader = controller.recreate().get();
        ReaderTestSupport.settle();
        tapPage(reader);
        reader.findViewById(R.id.bTOC).performClick();
        View tab = reader.findViewById(R.id.bFavoritesTab); // a finger on the tab, under whatever covers it
        int[] at = new int[2];
        // frames runs before the location is read so the tab has its laid-out position.
        frames(tab);
        tab.getLocationInWindow(at);
        // The tap is sent to the decor view at the tab's centre in window coordinates, rather than
        // calling performClick on the tab, so the touch reaches whichever view lies on top there.
        // The expected row "Article One / Page 2; " shows the bookmark survived recreate.
        ReaderTestSupport.tap(reader.getWindow().getDecorView(), at[0] + tab.getWidth() / 2f, at[1] + tab.getHeight() / 2f);
        assertEquals("Article One / Page 2; ", rows(reader.findViewById(R.id.lvTOC)));
    }

    @Test
    public void aBookmarkedPageShowsTheFilledIconInTheFavourites() throws Exception {
        TwixlReaderAndroidActivity reader = startReader().get();
        // The bookmark is added and the favourites opened through the same links a page can use,
        // passed to TpLinkUtil directly, while still on page 1.
        TpLinkUtil.tpLinkDetect(reader, "tp-bookmark://add");
        TpLinkUtil.tpLinkDetect(reader, "tp-bookmarks://show");
        ListView list = reader.findViewById(R.id.lvTOC);
        assertEquals("Article One / Page 1; ", rows(list));
        ImageView icon = list.getChildAt(0).findViewById(R.id.ivBookmarkCell);
        // The icon is identified by the drawable resource it was created from, as recorded by
        // Robolectric's shadow.
        assertEquals(R.drawable.topbar_bookmark, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheSettingsTextAndTheAppIcon() throws Exception {
        TwixlReaderAndroidActivity reader = startReader().get();
        tapPage(reader);
        // Enabled after tapPage and before the click, so only the share path runs under the check.
        StrictMode.enableDeathOnFileUriExposure(); // what the system does for apps targeting Android 7 and later
        reader.findViewById(R.id.bShare).performClick();

        // The share is expected as a chooser wrapping an ACTION_SEND intent.
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Read Magazine on Android", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri icon = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI has to resolve through the content resolver to a PNG, and its
        // OpenableColumns.SIZE must be positive.
        assertEquals("image/png", reader.getContentResolver().getType(icon));
        try (Cursor c = reader.getContentResolver().query(icon, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            c.moveToFirst();
            assertTrue(c.getLong(0) > 0);
        }
    }

    @Test
    public void shareOfTheIssueCoverSendsItThroughTheFileProvider() throws Exception {
        TwixlReaderAndroidActivity reader = startReader().get();
        tapPage(reader);
        // shareType is put into the static properties map before the click; only the stream's type
        // is then checked.
        ReaderApplication.properties.put("shareType", "Issue Cover"); // the sample has no cover: its first page's thumbnail stands in
        StrictMode.enableDeathOnFileUriExposure();
        reader.findViewById(R.id.bShare).performClick();

        Intent send = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri cover = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/png", reader.getContentResolver().getType(cover));
    }
}
