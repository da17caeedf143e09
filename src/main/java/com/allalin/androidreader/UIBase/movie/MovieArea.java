/*
 * Embeds a video inside a page area as a RelativeLayout. startMovie builds a container holding a
 * TextureView, sized to fit the video's aspect ratio within the scaled movie box, plus an optional
 * controls bar and close button. Playback begins only when the TextureView reports its surface:
 * onSurfaceTextureAvailable creates and synchronously prepares a MediaPlayer, starts it through
 * playMovie (optionally delayed) and wires the controls. A repeating CountDownTimer refreshes the
 * time labels and seekbar and hides the controls every five seconds. stopMovie releases the player
 * and timer and removes the container, and the fullscreen path hands the movie and position to
 * MovieFullScreen before stopping the inline copy.
 */
package com.allalin.androidreader.UIBase.movie;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.MovieFullScreen;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The view is its own listener for texture, touch, prepare, completion and click events; the
 * SurfaceHolder callbacks do nothing.
 */
public class MovieArea extends RelativeLayout implements TextureView.SurfaceTextureListener, SurfaceHolder.Callback, View.OnTouchListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, View.OnClickListener {

    private ImageView closeview;
    private RelativeLayout globalmoviecontainer;
    /**
     * Set by the first startMovie build and cleared only by stopMovie; while set, startMovie
     * toggles pause and resume instead of rebuilding the views.
     */
    private boolean isMoviePlaying = false;
    private RelativeLayout videocontrols;
    /**
     * Guards clickFullscreen so the fullscreen activity is launched at most once until stopMovie
     * clears it.
     */
    private boolean isMovieFullscreen;
    private MovieLayoutType parentType;
    private Movie _movie;
    private MediaPlayer mMediaPlayer;
    /**
     * Gray with alpha 60 of 255, so the controls bar is translucent over the video.
     */
    private int MOVIE_CONTROLS_BACKGROUND_COLOR = Color.argb(60, 163, 163, 163);
    /**
     * 40 density-independent pixels in physical pixels; also used to push the controls bar to the
     * bottom of the area.
     */
    private int MOVIE_CONTROLS_HEIGHT = (int) (ReaderApplication.screenDensity * 40.0);
    /**
     * Only its nullness is checked, in playMovie; it stays null for http(s) URLs or when the
     * metadata read throws before reaching it.
     */
    private String hasAudio;
    /**
     * Created in initMovieControls, so it is null whenever controls are not shown; every use
     * outside the controls code checks for null.
     */
    private CountDownTimer timer;
    private TextureView videoview;

    public MovieArea(Context context, Movie movie, MovieLayoutType parentType) {
        super(context);
        _movie = movie;
        this.parentType = parentType;
    }

    /**
     * If the movie is set to play fullscreen and the caller is not itself launching fullscreen,
     * this opens the fullscreen activity instead of building the inline player. A second call on a
     * built player only toggles pause and resume.
     */
    public void startMovie(boolean launchFullscreen) {
        UISound.stopSound();

        if (_movie.isPlayFullscreen() && !launchFullscreen) {
            clickFullscreen();
        } else if (!isMoviePlaying) {
            isMoviePlaying = true;

            setIds();

            // Position and size of the movie box in screen pixels, after applying the reader's
            // scale.
            int left = Math.round(_movie.getScaledX());
            int top = Math.round(_movie.getScaledY());
            int width = (int) Math.round(ReaderApplication.scale * _movie.getW());
            int height = (int) Math.round(ReaderApplication.scale * _movie.getH());

            // Defaults to the box size, so when no metadata can be read (remote URL or an
            // exception) the fit below fills the whole box.
            double moviewidth = _movie.getW() * ReaderApplication.scale;
            double movieheight = _movie.getH() * ReaderApplication.scale;

            // Local files are probed for the video's real pixel size. Magazine assets are read by
            // descriptor, offset and length from the "magazine/" assets folder; other publications
            // resolve a file path first.
            if (!_movie.getUrl().startsWith("http://") && !_movie.getUrl().startsWith("https://")) {
                try {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    if (ReaderApplication.appType == Publication.Type.magazine) {
                        AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + _movie.getUrl());
                        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    } else {
                        mmr.setDataSource(FileLocator.getPathForUrl(_movie.getUrl(), getContext(), 0, 0, 0, false).toString());
                    }
                    // A null metadata value makes Double.valueOf throw. The catch logs it, and any
                    // size not yet read keeps its default.
                    moviewidth = Double.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    movieheight = Double.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                    hasAudio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);

                    mmr.release();
                } catch (Exception mmex) {
                    TMLog.e(getClass(), mmex);
                }
            }

            double finalwidth;
            double finalheight;

            // Fit the video into the area while keeping its aspect ratio
            if ((width > height && !(moviewidth > movieheight)) || (width <= height && moviewidth > movieheight)) {
                finalwidth = width;
                finalheight = (movieheight * finalwidth) / moviewidth;
            } else {
                finalheight = height;
                finalwidth = (moviewidth * finalheight) / movieheight;
            }

            // If the first fit overflows the other axis, refit to it. Box 400x300 with a 1920x800
            // video first gives 720x300. Since 720 > 400, it refits to width 400 and height
            // 800*400/1920 ≈ 166.7.
            if (finalwidth > width) {
                finalheight = (movieheight * width) / moviewidth;
                finalwidth = width;
            } else if (finalheight > height) {
                finalwidth = (moviewidth * height) / movieheight;
                finalheight = height;
            }


            // The container covers the full box at its left/top margins. The video is centered
            // inside it, so any leftover space shows as bars, painted black when controls are
            // shown.
            globalmoviecontainer = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams moviecontainerlayout = new RelativeLayout.LayoutParams(width, height);
            moviecontainerlayout.setMargins(left, top, 0, 0);

            // Only these parent types reset the fullscreen flag here; VANILLA keeps its current
            // value.
            if (parentType == MovieLayoutType.MULTISTATE || parentType == MovieLayoutType.SCROLLABLE) {
                isMovieFullscreen = false;
            }

            videoview = new TextureView(getContext());
            videoview.setTag(Integer.valueOf(_movie.getId()));

            isMoviePlaying = true;

            // Without an analytics name the movie id alone is reported; otherwise "movie" plus the
            // name.
            if (TextUtils.isEmpty(_movie.getAnalyticsName())) {
                Analytics.trackPageView(false, new String[]{String.valueOf(_movie.getId())});
            } else {
                Analytics.trackPageView(false, new String[]{"movie", _movie.getAnalyticsName()});
            }
            // Playback is deferred: nothing plays until the TextureView is attached and its
            // surface exists, which triggers onSurfaceTextureAvailable.
            videoview.setSurfaceTextureListener(this);

            // The fitted size is truncated to whole pixels.
            RelativeLayout.LayoutParams videoviewlayoutparams = new RelativeLayout.LayoutParams((int) finalwidth, (int) finalheight);
            videoviewlayoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            videoviewlayoutparams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

            globalmoviecontainer.addView(videoview, videoviewlayoutparams);

            if (_movie.isShowControls()) {
                // The inflated bar spans the box width and sits at its bottom edge, through a top
                // margin of height minus the bar height.
                videocontrols = (RelativeLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video, null);
                videocontrols.setBackgroundColor(MOVIE_CONTROLS_BACKGROUND_COLOR);
                videocontrols.setTag("videocontrols");
                videocontrols.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams videocontrolslayoutparams = new RelativeLayout.LayoutParams(width, MOVIE_CONTROLS_HEIGHT);
                videocontrolslayoutparams.setMargins(0, height - MOVIE_CONTROLS_HEIGHT, 0, 0);

                // Seeds the touch debounce, so a touch within 200 ms of building the controls is
                // ignored.
                previous = System.currentTimeMillis();
                videoview.setOnTouchListener(this);

                globalmoviecontainer.addView(videocontrols, videocontrolslayoutparams);

                globalmoviecontainer.setBackgroundColor(Color.BLACK);

                // The close button is added only when controls are shown and the movie does not
                // return to its poster frame.
                if(!_movie.isReturnToPosterFrame()) {
                    addCloseButton();
                }
            }

            globalmoviecontainer.setLayoutParams(moviecontainerlayout);
            addView(globalmoviecontainer);
        } else {
            // Already built: pauses if the player is running, otherwise resumes. A resume before
            // the player exists does nothing.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                pauseMovie();
            } else {
                resumeMovie();
            }
        }
    }

    /**
     * Pauses currently playing movie.
     */
    public void pauseMovie() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Stops currently playing movie.
     */
    public void stopMovie() {
        // The timer is cancelled before the player is released so later ticks cannot reach a
        // released player. Nulling the player also makes any pending delayed start in playMovie
        // skip.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        isMoviePlaying = false;
        isMovieFullscreen = false;
        UIBackgroundMusic.otherAudioStopped();
        // The container is hidden before removal; a failure to remove it is only logged.
        if (videoview != null && globalmoviecontainer != null) {
            try {
                videoview.setVisibility(View.INVISIBLE);
                globalmoviecontainer.setVisibility(View.INVISIBLE);
                removeView(globalmoviecontainer);
            } catch (Exception e) {
                TMLog.e(MovieArea.class, "Failed to remove view", e);
            }
        }
    }

    /**
     * Resumes a paused movie.
     */
    public void resumeMovie() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    /**
     * Starts playing a movie
     *
     * @param timeToStart Delay before start, in seconds.
     */
    public void playMovie(final int timeToStart) {
        TMLog.ed(getClass(), "startMovie");

        // A non-null value means local metadata was read, so background music is told other audio
        // has begun.
        if (hasAudio != null) {
            UIBackgroundMusic.otherAudioStarted();
        }
        if (timeToStart > 0) {
            Timer delayedstart = new Timer();
            // Captures the current player so a delayed start does nothing if stopMovie or a newer
            // surface replaced it meanwhile.
            final MediaPlayer player = mMediaPlayer;

            delayedstart.schedule(new TimerTask() {
                @Override
                public void run() {
                    ReaderApplication.readeractivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mMediaPlayer != null && mMediaPlayer == player) {
                                mMediaPlayer.start();
                            }
                            if (videocontrols != null) {
                                // Keeps the controls bar drawn above the video once playback
                                // starts.
                                videocontrols.bringToFront();
                            }
                        }
                    });
                }
            }, timeToStart * 1000);
        } else {
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        TMLog.ed(getClass(), "onSurfaceTextureAvailable");
        // A new player is created each time the surface becomes available, using the same local,
        // asset or remote source choice as the metadata probe. prepare() blocks, so the player is
        // ready before playMovie starts it.
        Surface surface = new Surface(surfaceTexture);
        try {
            mMediaPlayer = new MediaPlayer();
            if (!_movie.getUrl().startsWith("http://") && !_movie.getUrl().startsWith("https://")) {
                if (ReaderApplication.appType == Publication.Type.magazine) {
                    AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + _movie.getUrl());
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } else {
                    mMediaPlayer.setDataSource(FileLocator.getPathForUrl(_movie.getUrl(), getContext(), 0, 0, 0, false).toString());
                }
            } else {
                mMediaPlayer.setDataSource(_movie.getUrl());
            }
            mMediaPlayer.setSurface(surface);
            mMediaPlayer.prepare();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Looping is applied here and again in onPrepared.
            mMediaPlayer.setLooping(_movie.isLoop());

            // The movie's delay is cast to whole seconds before scheduling.
            playMovie((int) _movie.getDelay());
            if (_movie.isShowControls()) {
                // Controls are wired after the player exists so the seekbar can take the player's
                // duration as its maximum.
                initMovieControls();
            }
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false means the error is not handled, so the player goes on to
                    // call the completion listener.
                    return false;
                }
            });
        } catch (Exception e) {
            TMLog.e(getClass(), e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
        TMLog.ed(getClass(), "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        TMLog.ed(getClass(), "onSurfaceTextureDestroyed");
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        TMLog.ed(getClass(), "onSurfaceTextureUpdated");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Copies the control resource ids into fields that initMovieControls reads. startMovie calls
     * this before any surface callback can reach initMovieControls.
     */
    private void setIds() {
        TMLog.ed(getClass(), "setIds");
        rsbSeekbar = R.id.sbSeekbar;
        rtvProgressCurrent = R.id.tvProgressCurrent;
        rtvProgressLeft = R.id.tvProgressLeft;
        ribPlayPause = R.id.ibPlayPause;
        ribFullscreen = R.id.ibFullscreen;
    }

    //region touch

    private long previous;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        TMLog.ed(getClass(), "onTouch");
        // Touches closer than 200 ms apart are ignored. Each accepted touch toggles the controls
        // and restarts the five-second hide countdown. It returns false so the event is not
        // consumed.
        if (System.currentTimeMillis() - previous > 200) {
            previous = System.currentTimeMillis();

            if (videocontrols != null) {
                if (videocontrols.getVisibility() == View.VISIBLE) {
                    videocontrols.setVisibility(View.INVISIBLE);
                } else {
                    videocontrols.setVisibility(View.VISIBLE);
                }
            }
            if (timer != null) {
                timer.cancel();
                timer.start();
            }
        }
        return false;
    }

    //endregion

    //region onCompletion

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        TMLog.ed(getClass(), "onCompletion");
        // Returning to the poster frame tears the player and views down entirely. A non-looping
        // movie also tells background music its audio has ended.
        if (_movie != null && _movie.isReturnToPosterFrame()) {
            stopMovie();
        }
        if (_movie != null && !_movie.isLoop()) {
            UIBackgroundMusic.otherAudioStopped();
        }
    }
    //endregion

    @Override
    public void onPrepared(MediaPlayer mp) {
        TMLog.ed(getClass(), "onPrepared");
        // With controls shown, a prepared player starts the countdown that refreshes and
        // auto-hides them.
        mp.setLooping(_movie.isLoop());
        if (_movie.isShowControls()) {
            if (timer != null) {
                timer.start();
            }
        }
    }

    private void addCloseButton() {
        TMLog.ed(getClass(), "addCloseButton");
        Drawable closeimage = getContext().getResources().getDrawable(R.drawable.webpopupclose);
        closeview = new ImageView(getContext());
        closeview.setImageDrawable(closeimage);
        closeview.setTag("closeview");

        // A 30 dp square placed 5 px from the container's top-left corner; its click is recognised
        // in onClick by the "closeview" tag.
        RelativeLayout.LayoutParams closeviewlayoutparams = new RelativeLayout.LayoutParams((int) (ReaderApplication.screenDensity * 30.0), (int) (ReaderApplication.screenDensity * 30.0));
        closeviewlayoutparams.setMargins(5, 5, 0, 0);
        closeview.setOnClickListener(this);
        globalmoviecontainer.addView(closeview, closeviewlayoutparams);
    }

    @Override
    public void onClick(View v) {
        TMLog.ed(getClass(), "onClick");
        // Clicks are told apart by view tag; only the close button reacts.
        if (v.getTag() != null && v.getTag().equals("closeview")) {
            stopMovie();
        }
    }

    /**
     * Layout ids for the controls, filled by setIds.
     */
    private int rsbSeekbar;
    private int rtvProgressCurrent;
    private int rtvProgressLeft;
    private int ribPlayPause;
    private int ribFullscreen;

    /**
     * Looks up the views inside the inflated bar and attaches play/pause, seek and fullscreen
     * handlers. The countdown is created last; the handlers read the timer field only when
     * clicked, by which point it is set.
     */
    private void initMovieControls() {
        TMLog.ed(getClass(), "initMovieControls");

        final TextView tvProgressCurrent = (TextView) videocontrols.findViewById(rtvProgressCurrent);
        final TextView tvProgressLeft = (TextView) videocontrols.findViewById(rtvProgressLeft);

        final ImageButton ibPlayPause = (ImageButton) videocontrols.findViewById(ribPlayPause);
        ibPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing cancels the countdown so the controls stay visible; playing restarts it
                // so they hide again after five seconds.
                if (mMediaPlayer.isPlaying()) {
                    ibPlayPause.setImageResource(R.drawable.media_play);
                    pauseMovie();
                    timer.cancel();
                } else {
                    ibPlayPause.setImageResource(R.drawable.media_pause);
                    playMovie(0);
                    timer.start();
                }
            }
        });

        final SeekBar seekbar = (SeekBar) videocontrols.findViewById(rsbSeekbar);
        if (mMediaPlayer != null) {
            // The seekbar works in milliseconds. If the duration is not yet known, the tick
            // handler retries while the maximum is below 1.
            seekbar.setMax(mMediaPlayer.getDuration());
        }
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TMLog.ed(getClass(), "onStopTrackingToucb");
                // After a drag, the hide countdown restarts only if the video is playing.
                if (mMediaPlayer.isPlaying()) {
                    timer.start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                TMLog.ed(getClass(), "onProgressChanged");
                if (fromUser) {
                    // A user drag stops the countdown so the controls cannot hide mid-seek, then
                    // labels update at once rather than on the next tick.
                    timer.cancel();
                    mMediaPlayer.seekTo(progress);

                    // Milliseconds are divided as integers before formatting. Example: a position
                    // of 125000 gives 125, shown as "2:05". A 300000 duration leaves 175, shown as
                    // "-2:55".
                    Double cur = Double.valueOf(mMediaPlayer.getCurrentPosition() / 1000);
                    int secondsCur = (int) (cur % 60);
                    tvProgressCurrent.setText(((int) (cur / 60)) + ((secondsCur < 10) ? ":0" : ":") + secondsCur);

                    Double left = Double.valueOf(mMediaPlayer.getDuration() / 1000) - cur;
                    int secondsLeft = (int) (left % 60);
                    tvProgressLeft.setText("-" + ((int) (left / 60)) + ((secondsLeft < 10) ? ":0" : ":") + secondsLeft);
                }
            }
        });

        ImageButton fullscreenbutton = (ImageButton) videocontrols.findViewById(ribFullscreen);
        fullscreenbutton.setEnabled(true);
        fullscreenbutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickFullscreen();
            }
        });

        // Ticks every 300 ms for 5 s, refreshing labels, seekbar and the play/pause icon. onFinish
        // hides the controls and restarts the countdown, so updates continue until it is
        // cancelled.
        timer = new CountDownTimer(5000, 300) {

            @Override
            public void onTick(long millisUntilFinished) {
                Double cur = Double.valueOf(mMediaPlayer.getCurrentPosition() / 1000);
                int secondsCur = (int) (cur % 60);
                tvProgressCurrent.setText(((int) (cur / 60)) + ((secondsCur < 10) ? ":0" : ":") + secondsCur);

                Double left = Double.valueOf(mMediaPlayer.getDuration() / 1000) - cur;
                int secondsLeft = (int) (left % 60);
                tvProgressLeft.setText("-" + ((int) (left / 60)) + ((secondsLeft < 10) ? ":0" : ":") + secondsLeft);

                // A maximum below 1 means the duration was unknown at setup, so this tick sets it
                // instead of moving the thumb.
                if (seekbar.getMax() < 1) {
                    seekbar.setMax(mMediaPlayer.getDuration());
                } else {
                    double ratio = mMediaPlayer.getCurrentPosition();
                    seekbar.setProgress((int) ratio);
                }

                // The play/pause icon is only refreshed while the bar is visible.
                if (videocontrols.getVisibility() == View.VISIBLE) {
                    if (mMediaPlayer.isPlaying()) {
                        ibPlayPause.setImageResource(R.drawable.media_pause);
                    } else {
                        ibPlayPause.setImageResource(R.drawable.media_play);
                    }
                }
            }

            @Override
            public void onFinish() {
                if (videocontrols.getVisibility() == View.VISIBLE) {
                    videocontrols.setVisibility(View.INVISIBLE);
                }
                timer.cancel();
                timer.start();
            }

        };
    }

    /**
     * Prevents launching the fullscreen activity twice while the flag is set.
     */
    private void clickFullscreen() {
        TMLog.ed(getClass(), "clickFullscreen");
        if (!isMovieFullscreen) {
            isMovieFullscreen = true;
            goToFullscreenMovie();
        }
    }

    /**
     * Passes the movie and the current position in milliseconds to the fullscreen activity,
     * falling back to 0 if the player cannot be read (for example when none exists yet). The
     * inline player is then stopped, which also clears the fullscreen flag.
     */
    private void goToFullscreenMovie() {
        TMLog.ed(getClass(), "goToFullscreenMovie");
        Intent toMovieFullScreen = new Intent(getContext(), MovieFullScreen.class);
        toMovieFullScreen.putExtra("Movie", _movie);

        try {
            toMovieFullScreen.putExtra("position", mMediaPlayer.getCurrentPosition());
        } catch (Exception e) {
            toMovieFullScreen.putExtra("position", 0);
        }

        getContext().startActivity(toMovieFullScreen);

        stopMovie();
    }

    private void addMovieControlsToContainer(RelativeLayout rlcontainer, RelativeLayout controls, Movie movie, RelativeLayout.LayoutParams temprlplayparams) {

    }

    private void startControlsTimer() {

    }

    /**
     * MULTISTATE and SCROLLABLE parents make startMovie clear the fullscreen flag; VANILLA leaves
     * it unchanged.
     */
    public enum MovieLayoutType {
        VANILLA, MULTISTATE, SCROLLABLE
    }
}
