/*
 * Drives the old thumbnail scrubber end to end. A publication is copied into the app's files and
 * opened by an intent with library extras and useOldScrubber set. A tap on the page shows the
 * scrubber bar, whose cells are then checked for a thumbnail and a title each. Clicking one cell
 * must move both the static current article and the reader's pager. The static reader state is
 * cleared first because ReaderApplication and TwixlReaderAndroidActivity.articles outlive each
 * test in the same sandbox.
 */
package com.allalin.androidreader.scrubber;

import static com.allalin.androidreader.ReaderTestSupport.frames;
import static com.allalin.androidreader.ReaderTestSupport.settle;
import static com.allalin.androidreader.ReaderTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

/**
 * The old thumbnail scrubber: a tablet reader started as the library's TwixlIntent starts it, with
 * useOldScrubber, on the test publication (its fourth article has no title).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw600dp-w600dp-h960dp")
public class UIScrubberTest {

    @Test
    public void aTapShowsThePageThumbnailsAndPickingOneOpensItsArticle() throws Exception {
        // the app keeps the issue in a folder of its own and starts the reader with the intent's extras
        Application app = RuntimeEnvironment.getApplication();
        // The folder name "issue" under the external files dir is the same one the appPath extra
        // names below.
        FileUtils.copyDirectory(new File("src/test/resources/publications/multistate"), new File(app.getExternalFilesDir(null), "issue"));
        ReaderApplication.reset();
        // A new empty list replaces the static articles so that articles parsed by an earlier test
        // are not seen here.
        TwixlReaderAndroidActivity.articles = new ArrayList<>();
        Intent intent = new Intent(app, TwixlReaderAndroidActivity.class)
                .putExtra("appPath", "issue").putExtra("appType", "library")
                .putExtra("showNagScreen", false).putExtra("useOldScrubber", true);
        TwixlReaderAndroidActivity reader = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, intent).setup().get();
        settle();

        UIScrubber scrubber = reader.findViewById(R.id.oldScrubberBottomBar);
        // The bar starts hidden as GONE, not INVISIBLE, so the first check fails if the scrubber
        // is merely transparent.
        assertEquals(View.GONE, scrubber.getVisibility());
        View page = reader.getScrollView(ReaderApplication.currentArticle);
        // The tap is a single one at x 10, y 350 on the current article's view. frames is run on
        // the page before the check, so the tap's effect on the bar has been processed.
        tap(page, 10, 350);
        frames(page);
        assertEquals(View.VISIBLE, scrubber.getVisibility());
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < scrubber.getChildCount(); i++) {
            View cell = scrubber.getChildAt(i);
            assertNotNull(((ImageView) cell.findViewById(R.id.scrubber_thumb_image)).getDrawable());
            titles.append(((TextView) cell.findViewById(R.id.scrubber_thumb_title)).getText()).append(';');
        }
        // There is one cell per article, in order. The fourth article has no title, so its cell
        // adds an empty entry, which gives the two semicolons at the end.
        assertEquals("Slides;Scrolls;Long;;", titles.toString());

        // Child 2 is the third cell, Long. Both the static current article and the pager's current
        // item must become 2.
        scrubber.getChildAt(2).performClick();
        frames(page);
        assertEquals(2, ReaderApplication.currentArticle);
        assertEquals(2, reader.myPager.getCurrentItem());
    }
}
