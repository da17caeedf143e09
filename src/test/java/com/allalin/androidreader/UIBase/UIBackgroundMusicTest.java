/*
 * Checks background music in the media publication by starting MediaTestSupport's reader and
 * tapping fixed screen points. The music player is read by reflection from UIBackgroundMusic's
 * static mediaPlayer field, and Robolectric's shadow reports its data source and state. Time only
 * moves when the main looper is idled, so a song ends only once a test idles past its length.
 * Expected sources are file URIs under the app's external files folder, in
 * MediaResources/BackgroundMusic/tunes.
 */
package com.allalin.androidreader.UIBase;

import static com.allalin.androidreader.MediaTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageButton;

import com.allalin.androidreader.MediaTestSupport;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Background music (the media publication's article 3 has the "tunes" playlist, two 4 s songs)
 * and its play/pause control in the bottom bar.
 */
@RunWith(RobolectricTestRunner.class)
public class UIBackgroundMusicTest {

    @Test
    public void musicPlaysWhenItsArticleOpensAndTheControlPausesAndResumesIt() throws Exception {
        TwixlReaderAndroidActivity reader = MediaTestSupport.startReader().get();
        ImageButton control = reader.findViewById(R.id.bBackgroundMusicIndicator);

        tap(reader, 540, 880); // link to the music article
        MediaPlayer music = musicPlayer();
        // Opening the music article starts the first song by name, 01.wav.
        assertEquals(song("01.wav"), shadowOf(music).getDataSource());
        assertEquals(State.STARTED, shadowOf(music).getState());

        tap(reader, 384, 512); // shows the bars
        // 300 ms of looper time lets the bars come in before isShown is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(control.isShown());
        // The control shows the pause image while music plays and the play image while it is
        // paused. settle after each click lets the state and the image update before they are
        // read.
        assertEquals(R.drawable.bg_music_pause, shadowOf(control.getDrawable()).getCreatedFromResId());
        control.performClick();
        ReaderTestSupport.settle();
        assertEquals(State.PAUSED, shadowOf(music).getState());
        assertEquals(R.drawable.bg_music_play, shadowOf(control.getDrawable()).getCreatedFromResId());
        control.performClick();
        ReaderTestSupport.settle();
        assertEquals(State.STARTED, shadowOf(music).getState());
        assertEquals(R.drawable.bg_music_pause, shadowOf(control.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void songsPlayInNameOrderOneAfterTheOtherAndTheListRepeats() throws Exception {
        TwixlReaderAndroidActivity reader = MediaTestSupport.startReader().get();
        tap(reader, 540, 880);
        MediaPlayer music = musicPlayer();

        // 4100 ms is just past one 4 s song. After the first song, 02.wav plays. After the second,
        // the list wraps to 01.wav. The player read once before is the one checked each time, so
        // the same MediaPlayer object carries all songs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(song("02.wav"), shadowOf(music).getDataSource());
        assertEquals(State.STARTED, shadowOf(music).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(song("01.wav"), shadowOf(music).getDataSource());
        assertEquals(State.STARTED, shadowOf(music).getState());
    }

    @Test
    public void aSoundOnAnArticleWithoutMusicLeavesTheMusicControlHidden() throws Exception {
        TwixlReaderAndroidActivity reader = MediaTestSupport.startReader().get();
        ImageButton control = reader.findViewById(R.id.bBackgroundMusicIndicator);

        // This tap starts UISound's own player, not the music player.
        tap(reader, 384, 544); // the sound
        assertEquals(State.STARTED, shadowOf(UISound.audiostream).getState());
        tap(reader, 40, 600); // shows the bars
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The bottom bar itself is shown, so the control being hidden is not just the bar being
        // away.
        assertTrue(reader.findViewById(R.id.bottom_bar).isShown());
        assertFalse(control.isShown());
    }

    @Test
    public void theReaderComingBackOnAnArticleWithoutMusicLeavesTheMusicControlHidden() throws Exception {
        ActivityController<TwixlReaderAndroidActivity> controller = MediaTestSupport.startReader();
        TwixlReaderAndroidActivity reader = controller.get();

        // Pausing and resuming on the first article, which has no music, must not bring the
        // control up.
        controller.pause().resume();
        tap(reader, 40, 600); // shows the bars
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(reader.findViewById(R.id.bottom_bar).isShown());
        assertFalse(reader.findViewById(R.id.bBackgroundMusicIndicator).isShown());
    }

    private static MediaPlayer musicPlayer() throws Exception {
        // The field is static, so get(null) reads it. It holds null until music has started, and
        // shadowOf would then fail in the caller.
        Field player = UIBackgroundMusic.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(null);
    }

    private static DataSource song(String name) {
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Built as a DataSource from the context and a file URI, the same kind the shadow records,
        // so equals holds only for that song's file.
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(new File(root, "MediaResources/BackgroundMusic/tunes/" + name)));
    }
}
