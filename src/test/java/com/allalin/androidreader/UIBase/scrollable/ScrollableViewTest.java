package com.allalin.androidreader.UIBase.scrollable;

import static com.allalin.androidreader.ReaderTestSupport.drag;
import static com.allalin.androidreader.ReaderTestSupport.frames;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The second article of the test publication: a paged vertical scrollable, a horizontal one and
 * one that zooms, each starting at its content offset.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrollableViewTest {

    /**
     * One leftward drag turns from the first article to the second, "scrolls".
     */
    private ViewGroup openScrollablesPage() throws Exception {
        TwixlReaderAndroidActivity reader = ReaderTestSupport.openReader(new File("src/test/resources/publications/multistate"));
        View pager = reader.findViewById(R.id.myviewpager);
        drag(pager, 300, 200, 20, 200);
        frames(pager);
        assertEquals("scrolls", TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle).getName());
        return reader.getInteractiveContainer();
    }

    /**
     * Converts page units to pixels, truncating. For example, a scale of 1.5 turns 200 into 300.
     */
    private static int scaled(double v) {
        return (int) (v * ReaderApplication.scale);
    }

    @Test
    public void scrollablesStartAtTheirOffsetAndAPagedOneTurnsAPage() throws Exception {
        ViewGroup page = openScrollablesPage();
        // the choice: more extra height than width scrolls vertically, more width horizontally,
        // a frame under 95% of the content both ways zooms
        ScrollableView vertical = (ScrollableView) page.findViewWithTag("scrollablecontent/tall.png");
        ScrollableHorizontalView horizontal = (ScrollableHorizontalView) page.findViewWithTag("scrollablecontent/wide.png");
        ScrollableZoomView zoom = (ScrollableZoomView) page.findViewWithTag("scrollablecontent/big.png");
        // Each starts at its content offset, not at zero.
        assertEquals(scaled(200), vertical.getScrollY());
        assertEquals(scaled(300), horizontal.getScrollX());
        assertEquals(scaled(100), zoom.getScrollX());
        assertEquals(scaled(100), zoom.getScrollY());

        // a drag up over more than half its height shows its next page
        drag(vertical, 60, 75, 60, 5);
        frames(vertical);
        assertEquals(scaled(400), vertical.getScrollY());
    }

    /** Two fingers put down spread apart, moved in steps to another spread and lifted. */
    private static void pinch(View view, float fromSpan, float toSpan) {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Puts pointer index 1 in the action's index bits, so POINTER_DOWN and POINTER_UP refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - fromSpan / 2, cy, 0));
        for (int i = 0; i <= 10; i++) {
            // The span moves linearly in ten steps. For example, from 200 to 600 it is 240 after
            // the first step.
            float span = fromSpan + (toSpan - fromSpan) * i / 10;
            at[0].x = cx - span / 2; at[0].y = cy;
            at[1].x = cx + span / 2; at[1].y = cy;
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | second : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_POINTER_UP | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The last finger lifts where the first pointer last was.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, at[0].x, cy, 0));
    }

    @Test
    public void pinchZoomStaysBetweenTheWholeContentAndFourTimesItsSize() throws Exception {
        ScrollableZoomView zoom = (ScrollableZoomView) openScrollablesPage().findViewWithTag("scrollablecontent/big.png");
        View content = zoom.getChildAt(0);
        assertEquals(1f, content.getScaleX(), 0f);

        // (a pinch counts from a span of 27 mm, 170 pixels here)
        pinch(zoom, 200, 600);
        // Repeated to push the zoom past its upper bound, which holds at exactly 4.
        pinch(zoom, 200, 600);
        assertEquals(4f, content.getScaleX(), 0f);

        // the frame is half the content each way: zoomed out, the whole content shows
        pinch(zoom, 900, 180);
        pinch(zoom, 900, 180);
        assertEquals(0.5f, content.getScaleX(), 0f);
        // At 0.5 the whole content fits, so there is no horizontal scroll left.
        assertEquals(0, zoom.getScrollX());
    }
}
