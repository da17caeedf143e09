/*
 * Opens the multistate test publication with native graphics and checks three
 * MultistateViewFlipper instances found by view id: 1 is swiped, 2 runs as a timed slideshow, 3
 * goes full screen on a double tap. The state on show is judged by a pixel colour of its image, so
 * the tests compare against plain colours. Time moves only through advance, which idles the main
 * looper for a span and then settles, so the slideshow's delays are checked without real waiting.
 */
package com.allalin.androidreader.UIBase.multistate;

import static com.allalin.androidreader.ReaderTestSupport.find;
import static com.allalin.androidreader.ReaderTestSupport.drag;
import static com.allalin.androidreader.ReaderTestSupport.settle;
import static com.allalin.androidreader.ReaderTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Multistates on the first page of the test publication: a swiped one whose green state holds a
 * page link and a movie, a slideshow that plays on its own, and one that opens full screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultistateViewFlipperTest {
    /**
     * A relative path, resolved against the directory the tests run in.
     */
    private static final File PUBLICATION = new File("src/test/resources/publications/multistate");

    /**
     * Set by openMultistate so a test can reach the pager and the interactive container
     * afterwards.
     */
    private TwixlReaderAndroidActivity reader;

    /**
     * Opens the publication afresh for each test and looks the flipper up by id in the interactive
     * container.
     */
    private MultistateViewFlipper openMultistate(int id) throws Exception {
        reader = ReaderTestSupport.openReader(PUBLICATION);
        return (MultistateViewFlipper) reader.getInteractiveContainer().findViewById(id);
    }

    /** The colour of the state image the flipper shows. */
    private static int shownColor(MultistateViewFlipper flipper) {
        // The image is the first child of the current state's view group, and its pixel at (0, 0)
        // stands for the whole single-coloured state.
        ImageView image = (ImageView) ((ViewGroup) flipper.getCurrentView()).getChildAt(0);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static void advance(long millis) throws Exception {
        // Runs main-thread tasks due within the given span, then settles what they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    @Test
    public void swipeShowsTheNextState() throws Exception {
        MultistateViewFlipper flipper = openMultistate(1);
        assertEquals(Color.RED, shownColor(flipper));

        // A drag from x 240 to x 10 is a right-to-left swipe, which moves to the next state.
        drag(flipper, 240, 100, 10, 100);
        settle();
        assertEquals(Color.GREEN, shownColor(flipper));
    }

    @Test
    public void nestedContentComesAndGoesWithItsState() throws Exception {
        MultistateViewFlipper flipper = openMultistate(1);
        // The clip is registered under the path the player will be given, as a 5000 ms media with
        // no prepare delay.
        File clip = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "movies/clip.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player created from here on is recorded, so index 0 is the green state's movie.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // the green state's movie plays once its surface is there (the system's call when it is drawn)
        drag(flipper, 240, 100, 10, 100);
        settle();
        // The video is looked up inside the current state only.
        TextureView video = find(flipper.getCurrentView(), TextureView.class);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), video.getWidth(), video.getHeight());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // swiping on to the blue state stops it
        drag(flipper, 240, 100, 10, 100);
        settle();
        assertEquals(Color.BLUE, shownColor(flipper));
        // END is a released player's state, so leaving the state releases its movie rather than
        // pausing it.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // back on the green state, its page link (top half) goes to the scrollables article
        drag(flipper, 10, 100, 240, 100);
        settle();
        assertEquals(Color.GREEN, shownColor(flipper));
        // (120, 30) lies in the flipper's top half, where the link is.
        tap(flipper, 120, 30);
        // 500 ms lets the page turn finish before the pager's item is read.
        advance(500);
        assertEquals(1, reader.myPager.getCurrentItem());
        assertEquals("scrolls", TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle).getName());
    }

    @Test
    public void slideshowPlaysOnItsOwnLoopsAndPausesOnATap() throws Exception {
        MultistateViewFlipper slideshow = openMultistate(2);
        assertEquals(Color.RED, shownColor(slideshow));
        // first change after the interval, the next ones after interval + transition duration
        advance(1000);
        assertEquals(Color.GREEN, shownColor(slideshow));
        advance(2000);
        assertEquals(Color.BLUE, shownColor(slideshow));
        advance(2000);
        assertEquals(Color.RED, shownColor(slideshow));

        // A tap pauses it: 4000 ms, two full steps, pass with red still shown.
        tap(slideshow, 60, 40);
        advance(4000);
        assertEquals(Color.RED, shownColor(slideshow));

        // A second tap resumes, and green shows within 1500 ms.
        tap(slideshow, 60, 40);
        advance(1500);
        assertEquals(Color.GREEN, shownColor(slideshow));
    }

    @Test
    public void slideshowPlaysOnWhenTheReaderComesBack() throws Exception {
        MultistateViewFlipper slideshow = openMultistate(2);
        advance(1000);
        assertEquals(Color.GREEN, shownColor(slideshow));

        // The instrumentation calls the activity's pause and resume callbacks directly, without an
        // activity controller.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(reader);
        instrumentation.callActivityOnResume(reader);
        advance(2000);
        // Blue 2000 ms later shows the slideshow kept its schedule across the pause.
        assertEquals(Color.BLUE, shownColor(slideshow));
    }

    @Test
    public void doubleTapShowsTheMultistateFullScreenAndATapClosesIt() throws Exception {
        MultistateViewFlipper flipper = openMultistate(3);
        // 125 is the flipper's width on the page before full screen.
        assertEquals(125, flipper.getWidth());
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart, each a DOWN and an UP 50 ms later at (60, 40), form the double
        // tap.
        for (long at : new long[] {t, t + 150}) {
            flipper.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 60, 40, 0));
            flipper.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 60, 40, 0));
        }
        settle();
        assertEquals(ReaderApplication.width, flipper.getWidth(), 0);
        // The close button's tag is the prefix followed by this flipper's id, 3.
        View close = reader.getInteractiveContainer().findViewWithTag(MultistateViewFlipper.CLOSE_BUTTON_TAG_PREFIX + 3);
        assertNotNull(close);

        close.performClick();
        settle();
        // Closing restores the 125 width and removes the close button.
        assertEquals(125, flipper.getWidth());
        assertNull(reader.getInteractiveContainer().findViewWithTag(MultistateViewFlipper.CLOSE_BUTTON_TAG_PREFIX + 3));
    }

}
