/*
 * Opens the multistate test publication, swipes twice to its third article, "long", and checks its
 * page. The page is a LongpageScrollview that can scroll to its bottom, and its ImageSequenceView
 * changes frame with the finger. Touches use ReaderTestSupport's drag, four moves within 40 ms,
 * followed by frames so scrolling and drawing finish before checks.
 */
package com.allalin.androidreader.UIBase.longpage;

import static com.allalin.androidreader.ReaderTestSupport.find;
import static com.allalin.androidreader.ReaderTestSupport.drag;
import static com.allalin.androidreader.ReaderTestSupport.frames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ScrollView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.imagesequence.ImageSequenceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The third article of the test publication: one page twice the layout's height, with an image
 * sequence on its lower half.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LongpageScrollviewTest {

    private TwixlReaderAndroidActivity openLongPage() throws Exception {
        TwixlReaderAndroidActivity reader = ReaderTestSupport.openReader(new File("src/test/resources/publications/multistate"));
        View pager = reader.findViewById(R.id.myviewpager);
        // Two leftward drags move from article index 0 to 2, and the name check confirms both
        // turns landed.
        for (int i = 0; i < 2; i++) {
            drag(pager, 300, 200, 20, 200);
            frames(pager);
        }
        assertEquals("long", TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle).getName());
        return reader;
    }


    @Test
    public void aLongPageScrollsDownToItsLowerHalf() throws Exception {
        ScrollView page = openLongPage().getScrollView(ReaderApplication.currentArticle);
        assertTrue(page instanceof LongpageScrollview);
        assertEquals(0, page.getScrollY());

        // A 350 px upward drag is more than the page can scroll, so scrollY stops at its maximum:
        // the content's height minus the viewport's height.
        drag(page, 160, 400, 160, 50);
        frames(page);
        assertEquals(page.getChildAt(0).getHeight() - page.getHeight(), page.getScrollY());
    }

    private static int shownColor(ImageSequenceView sequence) {
        // Pixel (0, 0) of the shown bitmap identifies a frame, as each frame is a single colour.
        return ((BitmapDrawable) sequence.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void anImageSequenceShowsItsFramesAsTheFingerMovesAcrossIt() throws Exception {
        ImageSequenceView sequence = find(openLongPage().getInteractiveContainer(), ImageSequenceView.class);
        int w = sequence.getWidth();
        assertEquals(Color.RED, shownColor(sequence));

        // frames red, green, blue, black: across the whole sequence to the last one, half way back to the second
        drag(sequence, 0, 50, w, 50);
        assertEquals(Color.BLACK, shownColor(sequence));
        drag(sequence, w, 50, w / 2f, 50);
        assertEquals(Color.GREEN, shownColor(sequence));
    }
}
