/*
 * Plays one movie inside a reader page. createMovie builds a container that holds a TextureView
 * sized to the movie frame, plus an optional control bar and close button, and adds it to a layout
 * the caller passes in. Once the TextureView has a surface, onSurfaceTextureAvailable loads the
 * movie into one shared MediaPlayer, prepares it synchronously and starts it, optionally after a
 * delay. Player, views, timer, current movie and flags are static, so every instance and the
 * static pauseMovie and movieCleanup act on the same single movie. stopMovie is the common
 * teardown that the close, completion, fullscreen and surface-loss paths all go through.
 */
package com.allalin.androidreader.UIBase;

import android.annotation.SuppressLint;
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
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.MovieFullScreen;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;

@Deprecated
public class UIMovie_ implements TextureView.SurfaceTextureListener, SurfaceHolder.Callback, View.OnTouchListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, View.OnClickListener {
	/**
	 * Set to true when a movie is created, before any player exists, and cleared by stopMovie.
	 * createFullscreenMovie and handleMultistateMovies only tear down while it is true.
	 */
	public static boolean isMoviePlaying;
	/**
	 * While true, clickFullscreen ignores taps, so one movie cannot launch several fullscreen
	 * activities. stopMovie clears it.
	 */
	public static boolean isMovieFullscreen;
	/**
	 * Shared control-bar timer. Each initMovieControls call replaces it, so only the most recently
	 * wired controls are updated.
	 */
	public static CountDownTimer timer;
    public static RelativeLayout videocontrols;
	/**
	 * The movie being shown. Whenever playback stops or the error toast is shown, it is reset to a
	 * new Movie, which lets the same movie be created again.
	 */
	public static Movie currentMovie = new Movie();
	public static MediaController ctlr;
	public static RelativeLayout globalmoviecontainer;
	/**
	 * Index passed to the last createMovie call. handleMultistateMovies only acts when its own
	 * index matches this one.
	 */
	private static int identifier;
	private static MovieLayoutType parentType;
	/**
	 * One player reused across movies. A new surface resets it instead of building a new one.
	 */
	public static MediaPlayer mMediaPlayer;
    protected static TextureView videoview;
    /**
     * Set from the metadata retriever only for non-http sources. startMovie notifies background
     * music only when this is not null.
     */
    private String hasAudio;
    private ImageView closeview;
    /**
     * Semi-transparent grey, with alpha 60 out of 255.
     */
    private int MOVIE_CONTROLS_BACKGROUND_COLOR = Color.argb(60, 163, 163, 163);

	/**
	 * Resource ids filled by setIds. They must be set before initMovieControls looks the views up.
	 */
	private int rsbSeekbar;
	private int rtvProgressCurrent;
	private int rtvProgressLeft;
	private int ribPlayPause;
	private int ribFullscreen;
    private Movie mMovie;
    private TwixlReaderAndroidActivity mActivity;
    /**
     * Time of the last touch that was handled. onTouch uses it to allow at most one toggle every
     * 200 ms.
     */
    private long previous;
	/**
	 * Start delay in seconds. It is applied when the surface becomes available, not when the movie
	 * is created.
	 */
	private int mDelay;
	/**
	 * Bound to the main looper so a delayed start runs on the UI thread. stopMovie drops all of
	 * its pending callbacks.
	 */
	private final Handler delayedStart = new Handler(Looper.getMainLooper());

	/**
	 * VANILLA places the movie at its pre-scaled coordinates. MULTISTATE and SCROLLABLE place it
	 * at the base offset plus its scaled position.
	 */
	public enum MovieLayoutType {
	    VANILLA,
	    MULTISTATE,
	    SCROLLABLE
    }

	public UIMovie_() {

	}

    /**
     * Returns the new container, or null when the requested movie has the same id as currentMovie.
     * Nothing plays here: playback begins once the TextureView's surface becomes available. baseX
     * and baseY are only used for MULTISTATE and SCROLLABLE.
     */
    public RelativeLayout createMovie(TwixlReaderAndroidActivity activity, Movie movie, MovieLayoutType layoutType, int baseX, int baseY, RelativeLayout baseRL, int delay, int ind) {
		TMLog.ed(getClass(), "createMovie");
		this.mActivity = activity;
        this.mMovie = movie;
        parentType = layoutType;
		this.mDelay = delay;
        identifier = ind;
		// 40 dp converted to pixels; for example, a density of 2.0 gives 80 px.
		int VIDEO_CONTROLS_HEIGHT = (int)(40.0*ReaderApplication.screenDensity);

		// Stops any playing sound so only this movie produces audio.
		UISound.stopSound();
		setIds();

		if (currentMovie.getId() != this.mMovie.getId()) {
			ScrollView currentScroll = activity.getScrollView(ReaderApplication.currentArticle);
			if (currentScroll != null) {
                RelativeLayout mainRL = (RelativeLayout) currentScroll.getChildAt(0);
				// Removes the previous movie's container from the current article's scroll
				// content. A failure is only logged.
				if (videoview != null && globalmoviecontainer != null) {
					try {
						mainRL.removeView(globalmoviecontainer);
					} catch (Exception e) {
						TMLog.e(getClass(), "Failed to remove view", e);
					}
				}
			}
			// This flag only chooses how the position is computed. isMovieFullscreen is separate.
			boolean isFullscreen = false;
			if (layoutType == MovieLayoutType.MULTISTATE || layoutType == MovieLayoutType.SCROLLABLE) {
				isFullscreen = true;
			}

			double movieW, movieH;
			int movieX, movieY;
			if (isFullscreen) {
				// Example: baseX 100, movie x 50 and scale 2 give movieX = 100 + 50 * 2 = 200.
				movieX = (int)Math.round(baseX + movie.getX()*ReaderApplication.scale);
				movieY = (int)Math.round(baseY + movie.getY()*ReaderApplication.scale);
			} else {
				movieX = Math.round((float) movie.getScaledX());
				movieY = Math.round((float) movie.getScaledY());
			}

			// The frame size in pixels. The integer values size the container. The double values
			// start as the frame's ratio and are replaced by the video's real dimensions when
			// those can be read.
			int movieWI = (int)Math.round(movie.getW()*(ReaderApplication.scale));
			int movieHI = (int)Math.round(movie.getH()*(ReaderApplication.scale));
			movieW = movie.getW()*(ReaderApplication.scale);
			movieH = movie.getH()*(ReaderApplication.scale);
			// For local movies, the video's own width and height are read so the fit keeps its
			// aspect ratio. For http(s) URLs, or when reading fails, the frame's ratio is kept and
			// the video fills the frame.
			if (!this.mMovie.getUrl().startsWith("http://") && !this.mMovie.getUrl().startsWith("https://")) {
				try {
					MediaMetadataRetriever mmr = new MediaMetadataRetriever();
					if (ReaderApplication.appType == Publication.Type.magazine) {
						// Magazine builds package movies under the assets folder "magazine/".
						// Other builds resolve the URL to a file path through FileLocator.
						AssetFileDescriptor d = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + this.mMovie.getUrl());
						mmr.setDataSource(d.getFileDescriptor(), d.getStartOffset(), d.getLength());
					} else {
						mmr.setDataSource(FileLocator.getPathForUrl(this.mMovie.getUrl(), mActivity, 0, 0, 0, false).toString());
					}
					movieW = Double.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
					movieH = Double.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
					hasAudio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
					mmr.release();
				} catch (Exception e) {
					TMLog.e(getClass(), e);
				}
			}
			// Fit the video into the frame while keeping its aspect ratio
			double w;
			double h;
			// Example: a 400x300 frame and a 1920x1080 video are both landscape, so h = 300 and w
			// = 300 * 1920 / 1080 ≈ 533. The check below then finds w > 400 and gives 400x225.
			if (movieWI > movieHI) {
				if (movieW > movieH) {
					h = movieHI;
					w = (w = (h * movieW / movieH));
				} else {
					w = movieWI;
					h = (h = (w * movieH / movieW));
				}
			} else {
				if (movieW > movieH) {
					w = movieWI;
					h = (h = (w * movieH / movieW));
				} else {
					h = movieHI;
					w = (w = (h * movieW / movieH));
				}
			}

			// Second pass: whichever side still overflows the frame is clamped, and the other side
			// is scaled by the same ratio.
			if (w > movieWI) {
				h = (h = (movieWI * movieH / movieW));
				w = movieWI;
			} else if (h > movieHI) {
				w = (w = (movieHI * movieW / movieH));
				h = movieHI;
			}
			// Recorded before the views are built, so a repeated request for this movie returns
			// null.
			currentMovie = this.mMovie;

			globalmoviecontainer = new RelativeLayout(activity);
			globalmoviecontainer.setTag(this.mMovie);
			// The container fills the whole frame, placed by its top and left margins.
			RelativeLayout.LayoutParams globallayout = new RelativeLayout.LayoutParams(movieWI, movieHI);
			globallayout.setMargins(movieX, movieY, 0, 0);

			if (layoutType == MovieLayoutType.MULTISTATE || layoutType == MovieLayoutType.SCROLLABLE) {
				isMovieFullscreen = false;
			}

            videoview = new TextureView(mActivity);
            videoview.setTag(this.mMovie.getId());
			isMoviePlaying = true;

			// With an empty analytics name the movie id is tracked; otherwise "movie" plus that
			// name is tracked.
			if ("".equals(this.mMovie.getAnalyticsName())) {
				Analytics.trackPageView(false, new String[]{String.valueOf(this.mMovie.getId())});
			} else {
				Analytics.trackPageView(false, new String[]{"movie", this.mMovie.getAnalyticsName()});
			}

			// onSurfaceTextureAvailable fires once the TextureView is attached and has a surface,
			// and that callback starts playback.
			videoview.setSurfaceTextureListener(this);
			// The cast drops fractions, so 533.3 becomes 533. The view is centred, so any unused
			// part of the frame stays empty.
			RelativeLayout.LayoutParams vvrl = new RelativeLayout.LayoutParams((int)w, (int)h);
			vvrl.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			vvrl.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

			globalmoviecontainer.addView(videoview, vvrl);

			if (this.mMovie.isShowControls()) {
				LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// Inflated without a parent. The top margin of movieHI minus the bar height pins
				// the bar to the bottom of the frame across its full width.
				videocontrols = (RelativeLayout)inflater.inflate(R.layout.video, null);
				videocontrols.setBackgroundColor(MOVIE_CONTROLS_BACKGROUND_COLOR);
				videocontrols.setTag("videocontrols");
				videocontrols.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(movieWI,VIDEO_CONTROLS_HEIGHT);
				relativeParams.setMargins(0,movieHI-VIDEO_CONTROLS_HEIGHT, 0, 0);
				previous = System.currentTimeMillis();

				// Touch toggling is only installed when controls exist.
				videoview.setOnTouchListener(this);
				globalmoviecontainer.addView(videocontrols, relativeParams);
				globalmoviecontainer.setBackgroundColor(Color.BLACK);

                // The close button is only added when the movie does not return to its poster
                // frame.
                if (!this.mMovie.isReturnToPosterFrame()) {
                    addCloseButton();
                }

                // The player may not be prepared yet, so onSurfaceTextureAvailable calls this
                // again. That second call also replaces the timer created here.
                initMovieControls(videocontrols, ReaderApplication.width, ReaderApplication.height, this.mMovie);
			}
			globalmoviecontainer.setLayoutParams(globallayout);

            // Every branch appends the container as the last child of baseRL.
            if (layoutType == MovieLayoutType.VANILLA) {
                int articleCount = mActivity.getCurrentArticle().getPagescount();
                if (baseRL.getChildCount() == 0) {
                    baseRL.addView(globalmoviecontainer);
                } else {
                    baseRL.addView(globalmoviecontainer);
                }
            } else {
                baseRL.addView(globalmoviecontainer);
            }

			return globalmoviecontainer;
		}
		return null;
	}

	/**
	 * If an embedded movie is playing, it is stopped and its container removed. The given movie
	 * then opens in MovieFullScreen from position 0.
	 */
	public void createFullscreenMovie(TwixlReaderAndroidActivity activity, Movie movie) {
		UISound.stopSound();
		if (isMoviePlaying) {
			stopMovie();
			ScrollView currentScroll = activity.getScrollView(ReaderApplication.currentArticle);
            RelativeLayout mainRL = (RelativeLayout)currentScroll.getChildAt(0);
			if (videoview != null && globalmoviecontainer != null) {
				try {
					mainRL.removeView(globalmoviecontainer);
				} catch (Exception e) {
					TMLog.e(getClass(), "Failed to remove view", e);
				}
			}
		}
		Intent i = new Intent(activity, MovieFullScreen.class);
		// Passed as an intent extra, so Movie goes through Android's Parcelable or Serializable
		// extras.
		i.putExtra("Movie", movie);
		i.putExtra("position", 0);
		activity.startActivity(i);
	}

	/**
	 * Tears down only when a movie is playing, the last one was created as MULTISTATE and ind
	 * matches its index. The container is removed from the interactive container, not from the
	 * scroll view.
	 */
	public void handleMultistateMovies(TwixlReaderAndroidActivity activity, int ind) {
		if (isMoviePlaying) {
			if (parentType != null && parentType.equals(MovieLayoutType.MULTISTATE)) {
				if (identifier == ind) {
					stopMovie();
					RelativeLayout interactiveContainer = activity.getInteractiveContainer();

					if (interactiveContainer != null) {
						if (videoview != null && globalmoviecontainer != null) {
							try {
								interactiveContainer.removeView(globalmoviecontainer);
							} catch (Exception e) {
								TMLog.e(getClass(), "Failed to remove view", e);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Stops playback whether or not a movie is playing, then removes the container from the
	 * current article's scroll content.
	 */
	public void stopMovieBecauseSoundStarted(TwixlReaderAndroidActivity activity) {
		stopMovie();
        ScrollView currentScroll = activity.getScrollView(ReaderApplication.currentArticle);
		if (currentScroll != null) {
            RelativeLayout mainRL = (RelativeLayout) currentScroll.getChildAt(0);
			if (videoview != null && globalmoviecontainer != null) {
				try {
					mainRL.removeView(globalmoviecontainer);
				} catch (Exception e) {
					TMLog.e(getClass(), "Failed to remove view", e);
				}
			}
		}
	}

	/**
	 * Resetting currentMovie lets the same movie be created again after the failure message.
	 */
	private void showUnableToPlayDialog(TwixlReaderAndroidActivity activity) {
		TMLog.ed(getClass(), "showUnableToPlayDialog");
        Toast.makeText(activity, activity.getResources().getString(R.string.UnablePlayVideo), Toast.LENGTH_SHORT).show();
		currentMovie = new Movie();
	}

    @SuppressLint("NewApi")
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
        TMLog.ed(getClass(), "onSurfaceTextureAvailable");

        Surface s = new Surface(surfaceTexture);
        try {
            // reset returns the reused player to its idle state so a new data source can be set.
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            } else {
                mMediaPlayer.reset();
            }

            if (mMovie.getUrl().startsWith("http://") || mMovie.getUrl().startsWith("https://")) {
                mMediaPlayer.setDataSource(mMovie.getUrl());
            } else {
                if (ReaderApplication.appType == Publication.Type.magazine) {
                    AssetFileDescriptor d = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + mMovie.getUrl());
                    mMediaPlayer.setDataSource(d.getFileDescriptor(), d.getStartOffset(), d.getLength());
                } else {
                    mMediaPlayer.setDataSource(FileLocator.getPathForUrl(mMovie.getUrl(), mActivity, 0, 0, 0, false).toString());
                }
            }
            mMediaPlayer.setSurface(s);
            mMediaPlayer.prepare();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Looping comes from currentMovie, which createMovie set to this movie.
            mMediaPlayer.setLooping(currentMovie.isLoop());

            startMovie(mDelay);
            // Run again now that the duration is known, so the seekbar maximum is right and the
            // timer reads the prepared player.
            if (mMovie.isShowControls()) {
                initMovieControls(videocontrols, ReaderApplication.width, ReaderApplication.height, mMovie);
            }

            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
        } catch (Exception e) {
            TMLog.e(getClass(), e);
        }
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
        TMLog.ed(getClass(), "onSurfaceTextureSizeChanged");
    }

    /**
     * Stops playback when the view loses its surface. Returning false tells TextureView not to
     * release the SurfaceTexture itself.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        TMLog.ed(getClass(), "onSurfaceTextureDestroyed");
        stopMovie();
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        TMLog.ed(getClass(), "onSurfaceTextureUpdated");
    }

	/**
	 * Wires play/pause, seeking and fullscreen on the given control bar, and creates the timer
	 * that refreshes it. wi and hi are only passed on to clickFullscreen.
	 */
	private void initMovieControls(RelativeLayout relativeContainer, int wi, int hi, Movie movie) {
		TMLog.ed(getClass(), "initMovieControls");
		final TextView rtvProgressCurrent = (TextView) relativeContainer.findViewById(this.rtvProgressCurrent);
		final TextView rtvProgressLeft = (TextView) relativeContainer.findViewById(this.rtvProgressLeft);

		final ImageButton ibPlayPause = (ImageButton) relativeContainer.findViewById(ribPlayPause);
		ibPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Pausing freezes the labels and keeps the controls visible by cancelling the
                // timer. Resuming starts at once, ignoring the configured delay.
                if (mMediaPlayer.isPlaying()) {
					ibPlayPause.setImageResource(R.drawable.media_play);
					UIMovie_.pauseMovie(false);
					timer.cancel();
				} else {
					ibPlayPause.setImageResource(R.drawable.media_pause);
					startMovie(0);
					timer.start();
				}
			}
		});

		final SeekBar seekbar = (SeekBar) relativeContainer.findViewById(rsbSeekbar);
        if (mMediaPlayer != null) {
            // Both the seekbar and the player work in milliseconds.
            seekbar.setMax(mMediaPlayer.getDuration());
        }
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				TMLog.ed(getClass(), "onStopTrackingToucb");
				if (mMediaPlayer.isPlaying()) {
					timer.start();
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				TMLog.ed(getClass(), "onProgressChanged");
				// Only user drags seek. Progress set by the timer reaches here with fromUser
				// false, so it does not seek.
				if (fromUser) {
					timer.cancel();
                    mMediaPlayer.seekTo(progress);
                    // Times are whole seconds shown as m:ss. Example: at 125 s of 200 s, this
                    // shows "2:05" and "-1:15".
                    double secondsCurrent = mMediaPlayer.getCurrentPosition()/1000;
					int mod = (int)(secondsCurrent % 60);
					rtvProgressCurrent.setText((int)(secondsCurrent/60) + (mod<10?":0":":") + mod);
                    double secondsLeft = mMediaPlayer.getDuration()/1000 - secondsCurrent;
					mod = (int)(secondsLeft % 60);
					rtvProgressLeft.setText("-" + (int)(secondsLeft/60) + (mod<10?":0":":") + mod);
				}
			}

		});

		ImageButton ibFullscreen = (ImageButton) relativeContainer.findViewById(ribFullscreen);
		ibFullscreen.setEnabled(true);
		ibFullscreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickFullscreen(wi, hi, v);
			}
		});

		// Ticks every 300 ms for 5 s. Each finish hides the controls and starts the timer again,
		// so updates continue until it is cancelled.
		timer = new CountDownTimer(5000, 300) {
			@Override
			public void onTick(long millisUntilFinished) {
				double secondsCurrent = mMediaPlayer.getCurrentPosition()/1000;
				int mod = (int)(secondsCurrent % 60);
				rtvProgressCurrent.setText((int) (secondsCurrent / 60) + (mod < 10 ? ":0" : ":") + mod);
                double secondsLeft = mMediaPlayer.getDuration() / 1000 - secondsCurrent;
                mod = (int)(secondsLeft % 60);
                rtvProgressLeft.setText("-" + (int) (secondsLeft / 60) + (mod < 10 ? ":0" : ":") + mod);

				// A maximum below 1 means the duration was unknown when the controls were built,
				// so it is filled in now instead of moving the thumb.
				if (seekbar.getMax()<1) {
                    seekbar.setMax(mMediaPlayer.getDuration());
                } else {
                    double currentPosition = mMediaPlayer.getCurrentPosition();
					seekbar.setProgress((int)currentPosition);
				}
                // The icon is only synced while the bar is visible.
                if (relativeContainer.getVisibility()==View.VISIBLE) {
                    if (mMediaPlayer.isPlaying()) {
                        ibPlayPause.setImageResource(R.drawable.media_pause);
                    } else {
                        ibPlayPause.setImageResource(R.drawable.media_play);
                    }
                }
			}

			@Override
			public void onFinish() {
				// Five seconds without a touch hides the bar, because onTouch restarts this
				// countdown.
				if (relativeContainer.getVisibility() == View.VISIBLE) {
                    relativeContainer.setVisibility(View.INVISIBLE);
				}
				timer.cancel();
				timer.start();
			}
		};
	}

    /**
     * The delay is in seconds. With a delay, start is posted to the UI thread, and stopMovie drops
     * it while it still waits.
     */
    private void startMovie(int delay) {
		// Background music is only told that other audio started when the metadata reported an
		// audio key.
		TMLog.ed(getClass(), "startMovie");
        if (hasAudio != null) {
            UIBackgroundMusic.otherAudioStarted();
        }

		if (delay > 0) {
			// Example: a delay of 2 schedules the start 2000 ms later. The control bar is then
			// raised above the video.
			delayedStart.postDelayed(new Runnable() {
				@Override
				public void run() {
                    if (mMediaPlayer != null) {
                        mMediaPlayer.start();
                    }
                    if (videocontrols != null) {
                        videocontrols.bringToFront();
                    }
				}
			}, delay * 1000);
		} else {
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }
		}
	}

	/**
	 * Only the first tap acts until stopMovie clears isMovieFullscreen. The container is the video
	 * view's parent, and the bar is found by the tag set in createMovie.
	 */
	private void clickFullscreen(int wi, int hi, View v) {
		TMLog.ed(getClass(),"clickFullscreen");
		if (!isMovieFullscreen) {
			isMovieFullscreen = true;
			RelativeLayout relativeParam = (RelativeLayout)videoview.getParent();
			RelativeLayout relativeContainer = (RelativeLayout)relativeParam.findViewWithTag("videocontrols");
			goToFullscreenMovie(wi, hi, relativeParam, relativeContainer);
		}

	}

	/**
	 * The movie and position must be read before stopMovie, which replaces currentMovie with a new
	 * Movie. The fullscreen activity then resumes from that position.
	 */
	private void goToFullscreenMovie(int wi, int hi, RelativeLayout relativeParam, RelativeLayout relativeContainer) {
		TMLog.ed(getClass(), "goToFullscreenMovie");
		Intent i = new Intent(mActivity, MovieFullScreen.class);
		i.putExtra("Movie", currentMovie);
        i.putExtra("position", mMediaPlayer.getCurrentPosition());
		mActivity.startActivity(i);
		stopMovie();
	}

	/**
	 * Static so other components can pause the shared player. Passing true skips telling
	 * background music that other audio stopped.
	 */
	public static void pauseMovie(boolean pauseSoundAudio) {
		TMLog.ed(UIMovie_.class, "pauseMovie");
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
		if (!pauseSoundAudio) {
			UIBackgroundMusic.otherAudioStopped();
		}
	}

	private void setIds() {
		TMLog.ed(getClass(), "setIds");
		this.rsbSeekbar = R.id.sbSeekbar;
		this.rtvProgressCurrent = R.id.tvProgressCurrent;
		this.rtvProgressLeft = R.id.tvProgressLeft;
		this.ribPlayPause = R.id.ibPlayPause;
		this.ribFullscreen = R.id.ibFullscreen;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		TMLog.ed(getClass(), "onTouch");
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

	@Override
	public void onCompletion(MediaPlayer mp) {
		TMLog.ed(getClass(), "onCompletion");
		if (mMovie != null) {
            if (mMovie.isReturnToPosterFrame()) {
				stopMovie();
			}
        }
        if (mMovie != null) {
            if (!mMovie.isLoop()) {
				UIBackgroundMusic.otherAudioStopped();
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		TMLog.ed(getClass(), "onPrepared");
        mp.setLooping(mMovie.isLoop());
        if (mMovie.isShowControls()) {
			if (timer != null) {
				timer.start();
			}
		}
	}

	/**
	 * A 30 dp square at a 5 px offset from the top-left corner. Clicks go to onClick, which
	 * identifies the button by its tag.
	 */
	private void addCloseButton() {
		TMLog.ed(getClass(), "addCloseButton");
		Drawable close = mActivity.getResources().getDrawable(R.drawable.webpopupclose);
		this.closeview = new ImageView(mActivity);
		this.closeview.setImageDrawable(close);
		this.closeview.setTag("closeview");
		RelativeLayout.LayoutParams rellayout = new RelativeLayout.LayoutParams((int)(30*ReaderApplication.screenDensity), (int)(30*ReaderApplication.screenDensity));
		rellayout.setMargins(5, 5, 0, 0);
		this.closeview.setOnClickListener(this);
		globalmoviecontainer.addView(this.closeview, rellayout);
	}

	@Override
	public void onClick(View v) {
		TMLog.ed(getClass(), "onClick");
		if (v.getTag() != null) {
			if (v.getTag().equals("closeview")) {
				stopMovie();
				removeFromView();
			}
		}
	}

	/**
	 * Hides both views, then removes the container from the current article's scroll content. A
	 * failure is only logged.
	 */
	private void removeFromView() {
		ScrollView currentScroll = mActivity.getScrollView(ReaderApplication.currentArticle);
        RelativeLayout mainRL = (RelativeLayout)currentScroll.getChildAt(0);
		if (videoview != null && globalmoviecontainer != null) {
			try {
				videoview.setVisibility(View.INVISIBLE);
                globalmoviecontainer.setVisibility(View.INVISIBLE);
				mainRL.removeView(globalmoviecontainer);
			} catch (Exception e) {
				TMLog.e(getClass(), "Failed to remove view", e);
			}
		}
	}

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    /**
     * Pauses, resets currentMovie, cancels the timer and any pending delayed start, clears both
     * flags and notifies background music. Only movies that return to their poster frame are
     * removed from the page here; others stay visible with the player paused.
     */
    private void stopMovie() {
		TMLog.ed(getClass(), "stopMovie");
		pauseMovie(false);
		currentMovie = new Movie();
		if (timer != null) {
			timer.cancel();
		}
		delayedStart.removeCallbacksAndMessages(null);
		isMoviePlaying = false;
		isMovieFullscreen = false;

		UIBackgroundMusic.otherAudioStopped();
		if (mMovie != null) {
			if (mMovie.isReturnToPosterFrame()) {
				removeFromView();
			}
		}
	}

	/**
	 * Only hides the control bar; the player and the views are left unchanged.
	 */
	public static void movieCleanup() {
		TMLog.ed(UIMovie_.class, "movieCleanup");
		if (videocontrols != null) {
            videocontrols.setVisibility(View.INVISIBLE);
		}
	}
}
