/*
 * Plays one sound at a time through a static MediaPlayer: a repeat request for the sound's id
 * toggles pause and resume, and a different sound replaces the current one. Each request first
 * stops any movie, and background music is told when this audio starts or stops. An optional delay
 * in seconds postpones the start on a java.util.Timer. Sounds come from bundled assets or a
 * resolved file path, and each newly loaded sound is reported to analytics.
 */
package com.allalin.androidreader.UIBase;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Sound;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class UISound {

    public static MediaPlayer audiostream;
    /**
     * Sound last loaded. Null at start and after stopSound, so the next call loads afresh.
     */
    public static Sound mSound;

    public static void createAudio(final TwixlReaderAndroidActivity activity, final Sound sound, final int delay) {

        TMLog.ed(UISound.class, "createAudio");

        activity.stopMovieBecauseSoundStarted(0);

        // Sounds are matched by id, not by object.
        if (mSound != null && sound.getId() == mSound.getId()) {

            // Same sound again: toggle pause / resume
            if (audiostream != null) {

                if (audiostream.isPlaying()) {
                    audiostream.pause();
                    UIBackgroundMusic.otherAudioStopped();

                } else {

                    // The delay is in seconds: 3 schedules the start 3000 ms later, on the Timer's
                    // own thread.
                    if (delay > 0) {

                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                audiostream.start();
                            }
                        }, delay * 1000);

                    } else {
                        audiostream.start();
                    }

                }
            }

        } else {

            mSound = sound;

            // Only a playing player is discarded. A paused one is kept and reset below for the new
            // source.
            if (audiostream != null && audiostream.isPlaying()) {

                audiostream.stop();
                audiostream.reset();
                audiostream = null;
            }


            if (audiostream == null) {
                audiostream = new MediaPlayer();
            } else {
                audiostream.reset();
            }

            try {

                loadSoundFromStorage(activity, sound);

                // Prepare is synchronous, but the player reports it through the main thread's
                // queue, so the prepared listener set below still fires and starts the sound.
                audiostream.prepare();
                UIBackgroundMusic.otherAudioStarted();

                trackAnalytics(sound);

                audiostream.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer player) {

                        if (delay > 0) {

                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {

                                @Override
                                public void run() {
                                    audiostream.start();
                                }
                            }, delay * 1000);

                        } else {
                            audiostream.start();
                        }

                        player.setLooping(sound.isLoop());

                    }
                });

                audiostream.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {

                        // A looping sound never signals background music here. Only a sound that
                        // really ends does.
                        if (player.isLooping()) {

                        } else {
                            UIBackgroundMusic.otherAudioStopped();
                        }
                    }
                });

            } catch (Exception e) {
                TMLog.e(UISound.class, "Error in creating audio stream");
            }
        }
    }

    /**
     * Acts only while playing. A paused sound keeps mSound, so asking for the same id again
     * resumes it.
     */
    public static void stopSound() {

        if (audiostream != null && audiostream.isPlaying()) {

            audiostream.stop();
            audiostream.reset();
            audiostream = null;
            mSound = null;
        }
    }


    private static void trackAnalytics(Sound sound) {

        TMLog.ed(UISound.class, "trackAnalytics");

        String fullpath;
        String soundname = sound.getAnalyticsName();
        String soundid = Integer.toString(sound.getId());

        // An empty analytics name falls back to the id: id 42 with no name is sent as ["sound",
        // "42"].
        if (soundname.equals("")) {
            fullpath = soundid;
        } else {
            fullpath = soundname;
        }

        String title = "sound";

        Analytics.trackPageView(false, new String[]{title, fullpath});
    }

    /**
     * audiostream must already exist; the asset branch passes offset and length because the sound
     * may be packed inside the APK.
     */
    private static void loadSoundFromStorage(TwixlReaderAndroidActivity activity, Sound sound) throws IOException {

        TMLog.ed(UISound.class, "loadSoundFromStorage");

        if (ReaderApplication.appType == Publication.Type.magazine) {
            AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + sound.getUrl());
            audiostream.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } else {
            audiostream.setDataSource(FileLocator.getPathForUrl(sound.getUrl(), activity, 0, 0, 0, false).toString());
        }

    }

}
