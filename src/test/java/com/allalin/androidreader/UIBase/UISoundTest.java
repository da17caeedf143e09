/*
 * Checks page sounds on the media publication's first article by tapping fixed screen points. It
 * inspects UISound's static audiostream player and the movie players collected in
 * MediaTestSupport.players. The second test checks that a sound and a movie never play at once:
 * starting either stops the other.
 */
package com.allalin.androidreader.UIBase;

import static com.allalin.androidreader.MediaTestSupport.giveSurface;
import static com.allalin.androidreader.MediaTestSupport.players;
import static com.allalin.androidreader.MediaTestSupport.source;
import static com.allalin.androidreader.MediaTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.TextureView;

import com.allalin.androidreader.MediaTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * Sounds on a page (the media publication's article 1: sound 2 and an action that stops it).
 */
@RunWith(RobolectricTestRunner.class)
public class UISoundTest {

    @Test
    public void tappedSoundPlaysPausesResumesAndTheStopActionStopsItTillTheNextTap() throws Exception {
        TwixlReaderAndroidActivity reader = MediaTestSupport.startReader().get();
        // Set after the reader starts, so it applies to players created from here on. EMULATE
        // makes a call in the wrong state act as on a device instead of being ignored.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));

        tap(reader, 384, 544);
        assertEquals(source("MediaResources/beep.wav"), shadowOf(UISound.audiostream).getDataSource());
        assertEquals(State.STARTED, shadowOf(UISound.audiostream).getState());
        tap(reader, 384, 544);
        assertEquals(State.PAUSED, shadowOf(UISound.audiostream).getState());
        tap(reader, 384, 544);
        assertEquals(State.STARTED, shadowOf(UISound.audiostream).getState());
        // The current player is kept because the stop action may leave audiostream pointing
        // elsewhere; the stopped one is then checked through this reference.
        MediaPlayer played = UISound.audiostream;
        tap(reader, 384, 712);
        assertNotEquals(State.STARTED, shadowOf(played).getState());
        // A tap after the stop starts the sound again.
        tap(reader, 384, 544);
        assertEquals(State.STARTED, shadowOf(UISound.audiostream).getState());
    }

    @Test
    public void aSoundStopsThePlayingMovieAndAMovieStopsThePlayingSound() throws Exception {
        TwixlReaderAndroidActivity reader = MediaTestSupport.startReader().get();

        tap(reader, 384, 244);
        // The movie's view has tag 1 in the interactive container. It gets a surface so its player
        // can be set up, and the newest entry in players is taken as that movie's player.
        giveSurface((TextureView) reader.getInteractiveContainer().findViewWithTag(1));
        MediaPlayer movie = players.get(players.size() - 1);
        tap(reader, 384, 544);
        // END means the movie's player was released, and its view is gone from the container.
        assertEquals(State.END, shadowOf(movie).getState());
        assertNull(reader.getInteractiveContainer().findViewWithTag(1));

        MediaPlayer sound = UISound.audiostream;
        assertEquals(State.STARTED, shadowOf(sound).getState());
        // Tapping the movie again must stop the sound that is playing.
        tap(reader, 384, 244);
        assertFalse(sound.isPlaying());
    }
}
