/*
 * Plays an inline movie on a TextureView through a single MediaPlayer and overlays a bar with
 * play/pause, seek and fullscreen controls. createdScaleableMovie records the movie and returns a
 * new view, and once that view's surface texture is available the player is loaded from a URL, a
 * bundled asset or a local path, prepared and started. initMovieControls inflates and positions
 * the control bar and builds a CountDownTimer that refreshes the labels and seek bar and hides the
 * bar. The player, view, bar, timer and current movie are static, so every instance works on one
 * shared movie. Fullscreen passes the movie and position to another activity and stops the inline
 * playback.
 */
package com.allalin.androidreader.UIBase;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.MovieFullScreen;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;

@Deprecated
public class UINestedMovie_ implements TextureView.SurfaceTextureListener {

    /**
     * Tag set on each TextureView this class creates.
     */
    public static String nestedmovietag = "nestedmovie";
    public static android.media.MediaPlayer mMediaPlayer;
    public boolean isMoviePlaying = false;
    public boolean isMovieFullscreen = false;
    /**
     * Compared by reference with the requested movie to tell a repeat tap from a new movie; a
     * fresh empty Movie is assigned to mean that no movie is current.
     */
    public static Movie currentMovie = new Movie();
    public static TextureView mTvMovie;
    public static android.widget.RelativeLayout videocontrols;
    public static CountDownTimer timer;

    /**
     * Set in createdScaleableMovie, so that call must come before initMovieControls or the bar
     * gets a height of 0. With a density of 2.0 it is 80 px.
     */
    public static int MOVIE_CONTROLS_HEIGHT;
    /**
     * Layout ids copied in by setIds; they are looked up inside the inflated control bar.
     */
    protected int rsbSeekbar;
    protected int rtvProgressCurrent;
    protected int rtvProgressLeft;
    protected int ribPlayPause;
    protected int ribFullscreen;
    /**
     * Grey at an alpha of 60 out of 255, so the movie shows through the bar.
     */
    private int MOVIE_CONTROLS_BACKGROUND_COLOR = Color.argb(60, 163, 163, 163);

    /**
     * Movie of this instance, read when the surface texture becomes available, so it must be set
     * before the view is attached.
     */
    Movie mMovie = new Movie();
    private TwixlReaderAndroidActivity mActivity;
    private SeekBar seekbar;
    Util util = new Util();

    public enum MovieLayoutType {
        VANILLA,
        MULTISTATE,
        SCROLLABLE
    }

    public TextureView createdScaleableMovie(TwixlReaderAndroidActivity activity, Movie xmlefMovie, MovieLayoutType layoutType, int docwidth, int docheight) {

        TMLog.ed(getClass(), "createScaleableMovie");

        mActivity = activity;
        MOVIE_CONTROLS_HEIGHT = (int) (40.0 * ReaderApplication.screenDensity);
        setIds();

        // Reference equality: only the very same Movie object counts as a repeat tap.
        if (currentMovie == xmlefMovie) {

            // Tapping the playing movie again toggles its controls
            if (xmlefMovie.isShowControls() && UINestedMovie_.videocontrols != null && UINestedMovie_.timer != null) {
                if (UINestedMovie_.videocontrols.getVisibility() != View.VISIBLE) {
                    UINestedMovie_.videocontrols.setVisibility(View.VISIBLE);
                    UINestedMovie_.timer.start();
                } else {
                    UINestedMovie_.videocontrols.setVisibility(View.INVISIBLE);
                    UINestedMovie_.timer.cancel();
                }
            }

        } else {
            // A new movie always gets a new TextureView; playback starts later, in
            // onSurfaceTextureAvailable, once the view is laid out and its texture exists.
            mTvMovie = new TextureView(mActivity);
            mMovie = xmlefMovie;
            currentMovie = xmlefMovie;

            mTvMovie.setSurfaceTextureListener(this);
            mTvMovie.setTag(nestedmovietag);
            return mTvMovie;
        }

        // A repeat tap creates no view, so null is returned after the controls are toggled.
        return null;
    }

    public void pauseMovie() {

        TMLog.ed(UINestedMovie_.class, "pauseMovie");

        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }

    }

    /**
     * Needs timer to have been built by initMovieControls. The parent is cast to RelativeLayout,
     * so the view must sit in one.
     */
    private void stopMovie() {

        TMLog.ed(UINestedMovie_.class, "stopMovie");

        pauseMovie();

        currentMovie = new Movie();

        timer.cancel();
        isMoviePlaying = false;
        isMovieFullscreen = false;
        currentMovie = new Movie();

        if (videocontrols != null) {
            videocontrols.setVisibility(View.INVISIBLE);
        }

        if (mTvMovie != null) {
            RelativeLayout mParent = (RelativeLayout) mTvMovie.getParent();
            if (mParent != null) {
                mParent.removeView(mTvMovie);
            }
        }

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        TMLog.ed(getClass(), "onSurfaceTextureAvailable");

        // Wraps the new texture so the player can render into it.
        Surface surf = new Surface(surface);

        try {

            // The player is shared and reused: reset returns it to the idle state, which
            // setDataSource requires.
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            } else {
                mMediaPlayer.reset();
            }

            // Web URLs are streamed directly. Other paths come from the APK's assets under
            // "magazine/" for magazine apps, or from the path FileLocator resolves.
            if (mMovie.getUrl().startsWith("http://") || mMovie.getUrl().startsWith("https://")) {
                mMediaPlayer.setDataSource(mMovie.getUrl());
            } else {
                if (ReaderApplication.appType == Publication.Type.magazine) {
                    AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + mMovie.getUrl());
                    // An asset can be packed inside the APK, so the descriptor is passed with its
                    // start offset and length rather than as a path.
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } else {
                    mMediaPlayer.setDataSource(FileLocator.getPathForUrl(mMovie.getUrl(), mActivity, 0, 0, 0, false).toString());
                }
            }

            mMediaPlayer.setSurface(surf);
            // Synchronous prepare blocks until the source is ready. Any failure here or above goes
            // to the catch below, which only logs, and the movie does not play.
            mMediaPlayer.prepare();

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    if (timer != null) {
                        timer.start();
                    }
                }
            });

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Right after creation currentMovie is mMovie, so this takes the movie's own loop
            // flag.
            mMediaPlayer.setLooping(currentMovie.isLoop());
            mMediaPlayer.start();

            // With return-to-poster-frame, the finished view is removed and currentMovie is
            // cleared, so the next tap on the same movie creates a new view instead of toggling
            // controls.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {

                    player.setLooping(mMovie.isLoop());

                    if (mMovie.isReturnToPosterFrame()) {
                        if (mTvMovie != null) {
                            RelativeLayout mParent = (RelativeLayout) mTvMovie.getParent();
                            if (mParent != null) {
                                mParent.removeView(mTvMovie);
                            }
                        }

                        currentMovie = new Movie();
                    }

                    if (mMovie.isReturnToPosterFrame()) {
                        if (player.isPlaying() && mTvMovie != null) {
                            mActivity.stopMovieBecauseSoundStarted(0);
                        }
                    }
                }
            });

            // Returning false tells MediaPlayer the error is unhandled, which leads it to call the
            // completion listener.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                    return false;
                }
            });

            // Duration is in milliseconds, so seek bar progress is in milliseconds too.
            if (seekbar != null && mMediaPlayer != null) {
                seekbar.setMax(mMediaPlayer.getDuration());
            }

        } catch (Exception pe) {
            TMLog.e(getClass(), pe);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        TMLog.ed(getClass(), "onSurfaceTextureSizeChanged");

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {

        // The player is only paused, not released, so the next surface can reuse it after a reset.
        TMLog.ed(getClass(), "onSurfaceTextureDestroyed");

        pauseMovie();

        currentMovie = new Movie();

        timer.cancel();
        isMoviePlaying = false;
        isMovieFullscreen = false;
        currentMovie = new Movie();

        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        TMLog.ed(getClass(), "onSurfaceTextureUpdated");

    }


    /* Movie controls (play/pause, progress bar, fullscreen) */

    public RelativeLayout initMovieControls(TwixlReaderAndroidActivity activity, Movie movie, Scrollable scrollview) {

        TMLog.ed(getClass(), "initMovieControls");

        // Scaled values place the bar on the page. In a scrollview the unscaled x/y plus the
        // scroll content offset are used instead.
        int scaledwidth = movie.getScaledW();
        int scaledheight = movie.getScaledH();
        int movieX = movie.getScaledX();
        int movieY = movie.getScaledY();

        // The bar is inflated once and reused for later movies. Its listeners and timer are
        // rebuilt on each call.
        if (videocontrols == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            videocontrols = (RelativeLayout) inflater.inflate(R.layout.video, null);
        }

        RelativeLayout.LayoutParams controlLayoutParams = new RelativeLayout.LayoutParams(scaledwidth, MOVIE_CONTROLS_HEIGHT);
        if (scrollview == null) {
            // Except in "long" articles, the page's vertical offset is added. The top margin then
            // puts the bar over the movie's bottom edge: y 100, height 400 and bar 80 give 420.
            if (!ReaderApplication.currentArticleType.equals("long")) {
                movieY = (int) (movieY + ReaderApplication.offsetY);
            }

            controlLayoutParams.setMargins(movieX, movieY + (scaledheight - MOVIE_CONTROLS_HEIGHT), 0, 0);

        } else {
            controlLayoutParams.setMargins((int) (movie.getX() + scrollview.getContentX()), (int) (movie.getY() + (scaledheight - MOVIE_CONTROLS_HEIGHT) + scrollview.getContentY()), 0, 0);

        }

        videocontrols.setLayoutParams(controlLayoutParams);
        videocontrols.setBackgroundColor(MOVIE_CONTROLS_BACKGROUND_COLOR);
        videocontrols.setTag("videocontrols");

        final TextView tvProgressCurrent = (TextView) videocontrols.findViewById(rtvProgressCurrent);
        final TextView tvProgressLeft = (TextView) videocontrols.findViewById(rtvProgressLeft);

        final ImageButton ibPlayPause = (ImageButton) videocontrols.findViewById(ribPlayPause);

        ibPlayPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Starting playback also restarts the countdown, so the bar hides 5 s later.
                // Pausing cancels it, so the bar stays up.
                if (!mMediaPlayer.isPlaying()) {

                    ibPlayPause.setImageResource(R.drawable.media_pause);
                    mMediaPlayer.start();
                    timer.start();

                } else {

                    ibPlayPause.setImageResource(R.drawable.media_play);
                    mMediaPlayer.pause();
                    timer.cancel();
                }
            }
        });

        seekbar = (SeekBar) videocontrols.findViewById(R.id.sbSeekbar);

        if (mMediaPlayer != null) {
            seekbar.setMax(mMediaPlayer.getDuration());
        }

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // onTick's setProgress also fires this callback. The fromUser check stops those
                // programmatic updates from seeking the player.
                if (fromUser) {

                    timer.cancel();
                    mMediaPlayer.seekTo(progress);

                    // Shows the new position as m:ss in the left label until the next tick
                    // overwrites it with the remaining time.
                    double secondsCurrent = mMediaPlayer.getCurrentPosition() / 1000;
                    int mins = (int) (secondsCurrent / 60);
                    int secs = (int) (secondsCurrent % 60);
                    tvProgressLeft.setText(mins + ((secs < 10) ? ":0" : ":") + secs);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The countdown resumes after a drag only while playing.
                if (mMediaPlayer.isPlaying()) {
                    timer.start();
                }
            }
        });

        // Refreshes the progress every 300 ms and hides the controls after 5 s
        timer = new CountDownTimer(5000, 300) {

            @Override
            public void onTick(long millisUntilFinished) {

                if (mMediaPlayer == null) {
                    return;
                }

                // Integer division drops the milliseconds: 125400 ms gives 125 s, shown as "2:05".
                // With a 300000 ms duration, 175 s remain, shown as "-2:55".
                double secondsCurrent = mMediaPlayer.getCurrentPosition() / 1000;
                int mins = (int) (secondsCurrent / 60);
                int secs = (int) (secondsCurrent % 60);
                tvProgressCurrent.setText(mins + ((secs < 10) ? ":0" : ":") + secs);

                double secondsLeft = (mMediaPlayer.getDuration() / 1000) - secondsCurrent;
                int minsleft = (int) (secondsLeft / 60);
                int secsleft = (int) (secondsLeft % 60);
                tvProgressLeft.setText("-" + minsleft + ((secsleft < 10) ? ":0" : ":") + secsleft);

                // A max below 1 means the duration was unknown when the bar was built, so it is
                // set now instead of moving the thumb.
                if (seekbar.getMax() < 1) {
                    seekbar.setMax(mMediaPlayer.getDuration());
                } else {
                    double currentposition = mMediaPlayer.getCurrentPosition();
                    seekbar.setProgress((int) currentposition);
                }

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

                TMLog.ed(getClass(), "onFinish");

                if (videocontrols.getVisibility() == View.VISIBLE) {
                    videocontrols.setVisibility(View.INVISIBLE);
                }

                // Restarting the countdown keeps the labels and seek bar updating after the bar
                // hides. Only an explicit cancel stops it.
                timer.cancel();

                timer.start();
            }

        };

        // setIds gives ribFullscreen the same id, so both lookups find the same button.
        final ImageButton ibFullscreen = (ImageButton) videocontrols.findViewById(R.id.ibFullscreen);
        ibFullscreen.invalidate();
        ImageButton ibFullscreeniconbutton = (ImageButton) videocontrols.findViewById(ribFullscreen);
        ibFullscreeniconbutton.setEnabled(true);
        ibFullscreeniconbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                clickFullscreen(scaledwidth, scaledheight, v);

            }
        });

        return videocontrols;

    }

    private void clickFullscreen(int scaledwidth, int scaledheight, View v) {

        TMLog.ed(getClass(), "clickFullscreen");


        // The flag ignores further taps until stopMovie clears it.
        if (!isMovieFullscreen) {
            isMovieFullscreen = true;
            RelativeLayout mParent = (RelativeLayout) mTvMovie.getParent();
            goToFullscreenMovie(ReaderApplication.width, ReaderApplication.height, mParent, videocontrols);
        }
    }

    private void goToFullscreenMovie(int portraitwidth, int portraitheight, RelativeLayout mParent, RelativeLayout videocontrols) {

        TMLog.ed(UINestedMovie_.class, "goToFullscreenMovie");

        Intent movieFullscreenIntent = new Intent(mActivity, MovieFullScreen.class);
        // The position is in milliseconds, so the fullscreen activity can continue from the same
        // point.
        movieFullscreenIntent.putExtra("Movie", currentMovie);
        movieFullscreenIntent.putExtra("position", mMediaPlayer.getCurrentPosition());

        mActivity.startActivity(movieFullscreenIntent);

        // Runs after the fullscreen activity is launched. It pauses the player, hides the bar and
        // removes the inline view.
        stopMovie();

    }


    private void setIds() {

        TMLog.ed(getClass(), "setIds");

        rsbSeekbar = R.id.sbSeekbar;
        rtvProgressCurrent = R.id.tvProgressCurrent;
        rtvProgressLeft = R.id.tvProgressLeft;
        ribPlayPause = R.id.ibPlayPause;
        ribFullscreen = R.id.ibFullscreen;

    }

}
