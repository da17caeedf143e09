/*
 * Drives the reader's movie features under Robolectric. A tap opens a movie on the page as a
 * TextureView plus a controls view, and giveSurface hands that view a surface. The tests then read
 * the newest shadow MediaPlayer from MediaTestSupport.players and check its states, the controls'
 * drawables, a seek and the intent to MovieFullScreen. The reader's controller is paused while
 * MovieFullScreen runs and resumed after it finishes, so the reader sees the lifecycle it would
 * get when another activity covers it.
 */
package com.allalin.androidreader.UIBase.movie;

import static com.allalin.androidreader.MediaTestSupport.giveSurface;
import static com.allalin.androidreader.MediaTestSupport.players;
import static com.allalin.androidreader.MediaTestSupport.source;
import static com.allalin.androidreader.MediaTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allalin.androidreader.MediaTestSupport;
import com.allalin.androidreader.MovieFullScreen;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.model.Movie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * Movies on a page (the media publication's article 1: movie 1 with controls; article 2: movie 3,
 * autoplaying and full screen): tap to play, the controls, full screen and back.
 */
@RunWith(RobolectricTestRunner.class)
public class MovieAreaTest {

    /**
     * Takes movie 1 through tap to open, play/pause toggling, a seek, the hand-off to full screen
     * with its position, and the return to the same page.
     */
    @Test
    public void tappedMoviePlaysWithControlsAndGoesFullScreenAndBack() throws Exception {
        ActivityController<TwixlReaderAndroidActivity> controller = MediaTestSupport.startReader();
        TwixlReaderAndroidActivity reader = controller.get();

        // The tap at page point (384, 244) opens movie 1; its video view is then found by the
        // integer tag 1 and its controls by a string tag.
        tap(reader, 384, 244);
        RelativeLayout page = reader.getInteractiveContainer();
        TextureView video = page.findViewWithTag(1);
        View controls = page.findViewWithTag("videocontrols");
        assertTrue(video.isShown() && controls.isShown());
        // Playback is only checked after the view receives a surface, since the movie waits for
        // one before playing.
        giveSurface(video);
        // The player made for this movie is the latest entry in the shared list.
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(source("MediaResources/clip.mp4"), shadowOf(player).getDataSource());
        assertEquals(State.STARTED, shadowOf(player).getState());

        // Each click flips the player between PAUSED and STARTED and sets the button image to what
        // the next click will do: media_play while paused, media_pause while playing.
        ImageButton playPause = controls.findViewById(R.id.ibPlayPause);
        playPause.performClick();
        assertEquals(State.PAUSED, shadowOf(player).getState());
        assertEquals(R.drawable.media_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertEquals(State.STARTED, shadowOf(player).getState());
        assertEquals(R.drawable.media_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // a touch at three quarters of the seek bar seeks to 3 s of the 4 s movie
        SeekBar seekBar = controls.findViewById(R.id.sbSeekbar);
        // x lies inside the padded track, e.g. with width 220 and 10 px padding each side the
        // track is 200 wide and x = 10 + 0.75 * 200 = 160.
        float x = seekBar.getPaddingLeft() + 0.75f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same x, 50 ms apart, form a plain touch, so the progress comes
        // from where the finger lands.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        ReaderTestSupport.settle();
        // The 100 ms tolerance absorbs rounding in the pixel-to-progress mapping.
        assertEquals(3000, player.getCurrentPosition(), 100);
        // the label shows whole seconds of the position, which the seek leaves just under or at 3 s
        String shown = ((TextView) controls.findViewById(R.id.tvProgressCurrent)).getText().toString();
        assertTrue(shown, shown.matches("0:0[23]"));

        // full screen: the movie and its position go to MovieFullScreen, the page's player stops
        controls.findViewById(R.id.ibFullscreen).performClick();
        // Peeking leaves the intent queued, so followStart below can still build MovieFullScreen
        // from it.
        Intent intent = shadowOf(reader).peekNextStartedActivity();
        assertEquals(1, ((Movie) intent.getSerializableExtra("Movie")).getId());
        // The default of -1 makes a missing extra fail the 3000 ± 100 check.
        int position = intent.getIntExtra("position", -1);
        assertEquals(3000, position, 100);
        assertNull(page.findViewWithTag(1));
        // The reader is paused here, as it would be while the full-screen activity covers it.
        controller.pause();

        MovieFullScreen fullScreen = ReaderTestSupport.followStart(reader, MovieFullScreen.class).get();
        TextureView fullVideo = (TextureView) ((ViewGroup) fullScreen.findViewById(R.id.videoRelLayout)).getChildAt(0);
        giveSurface(fullVideo);
        assertEquals(State.STARTED, shadowOf(fullScreen.mMediaPlayer).getState());
        // The full-screen player resumes at or past the handed-over position rather than from
        // zero.
        assertTrue(fullScreen.mMediaPlayer.getCurrentPosition() >= position);
        // the player fills the screen's width at the movie's 600x360 aspect, centred
        int[] at = new int[2];
        fullVideo.getLocationOnScreen(at);
        int screenW = ReaderApplication.getScreenWidth(), screenH = ReaderApplication.getScreenHeight();
        assertEquals(screenW, fullVideo.getWidth());
        // Height follows the movie's ratio, e.g. on a 1080-wide screen 1080 * 360 / 600 = 648,
        // with 1 px allowed for integer rounding.
        assertEquals(screenW * 360 / 600, fullVideo.getHeight(), 1);
        // The view's middle, its top plus half its height, must lie within 1 px of half the screen
        // height.
        assertEquals(screenH / 2, at[1] + fullVideo.getHeight() / 2, 1);

        // The close control is found by tag from the decor view, so its place in the layout does
        // not matter.
        fullScreen.getWindow().getDecorView().findViewWithTag("closeview").performClick();
        assertTrue(fullScreen.isFinishing());
        controller.resume();
        ReaderTestSupport.settle();
        // The return lands on the first article and page, shows movie 1's area again, and starts
        // no further activity.
        assertEquals(0, ReaderApplication.currentArticle);
        assertEquals(0, ReaderApplication.getCurrentPagePosition());
        assertTrue(reader.getInteractiveContainer().findViewWithTag("movie1").isShown());
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    /**
     * After the first player is closed and released, two quick taps before any surface must still
     * end with the latest player STARTED.
     */
    @Test
    public void aClosedMovieTappedTwiceBeforeItsPictureComesPlaysOnceItComes() throws Exception {
        TwixlReaderAndroidActivity reader = MediaTestSupport.startReader().get();
        RelativeLayout page = reader.getInteractiveContainer();
        tap(reader, 384, 244);
        giveSurface(page.findViewWithTag(1));
        // once released, the player refuses every call, as on a device
        shadowOf(players.get(players.size() - 1)).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
        // Closing through movie1's closeview removes the video view tagged 1.
        page.findViewWithTag("movie1").findViewWithTag("closeview").performClick();
        assertNull(page.findViewWithTag(1));

        // Both taps come before a surface is given, so the player that starts is the last one
        // created.
        tap(reader, 384, 244);
        tap(reader, 384, 244);
        giveSurface(page.findViewWithTag(1));
        assertEquals(State.STARTED, shadowOf(players.get(players.size() - 1)).getState());
    }

    /**
     * Reaching movie 3's page opens MovieFullScreen exactly once; after back, the movie plays on
     * the page instead.
     */
    @Test
    public void autoplayFullScreenMovieOpensFullScreenOnceAndPlaysOnThePageOnReturn() throws Exception {
        ActivityController<TwixlReaderAndroidActivity> controller = MediaTestSupport.startReader();
        TwixlReaderAndroidActivity reader = controller.get();

        tap(reader, 224, 880); // link to the autoplay article
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(MovieFullScreen.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, ((Movie) intent.getSerializableExtra("Movie")).getId());
        // A second started activity would mean full screen was requested twice.
        assertNull(shadowOf(reader).getNextStartedActivity());
        // one autoplay medium per page: the page's autoplay sound stays silent
        assertTrue(UISound.audiostream == null || !UISound.audiostream.isPlaying());
        controller.pause();

        // Built straight from the captured intent, so it receives movie 3 as its extra.
        MovieFullScreen fullScreen = Robolectric.buildActivity(MovieFullScreen.class, intent).setup().get();
        fullScreen.onBackPressed();
        assertTrue(fullScreen.isFinishing());
        controller.resume();
        ReaderTestSupport.settle();

        // back on the page the movie plays there instead of going full screen again
        assertEquals(1, ReaderApplication.currentArticle);
        // Movie 3's video view carries tag 3 on the page after the return.
        TextureView video = reader.getInteractiveContainer().findViewWithTag(3);
        assertTrue(video.isShown());
        giveSurface(video);
        assertEquals(State.STARTED, shadowOf(players.get(players.size() - 1)).getState());
        // The return must not request full screen again.
        assertNull(shadowOf(reader).getNextStartedActivity());
    }
}
