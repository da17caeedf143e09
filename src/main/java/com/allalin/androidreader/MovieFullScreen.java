/*
 * Plays one Movie full screen in a TextureView scaled to the screen, under a bottom control bar
 * with play/pause, a seek bar, elapsed and remaining time and a back button. onCreate reads the
 * Movie and a start position from the intent or saved state, reads the real video size for local
 * files, and sizes and centres the view. It then builds the controls and a CountDownTimer. When
 * the surface exists, onSurfaceTextureAvailable prepares the MediaPlayer, seeks to startPos and
 * starts it. Each timer tick records the position into startPos, and every exit path runs
 * cleanupActivity to cancel the timer and release the player.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;

public class MovieFullScreen extends Activity implements TextureView.SurfaceTextureListener {

	private Activity						mActivity;
	/**
	 * Created or reset in onSurfaceTextureAvailable and set back to null by cleanupActivity; the
	 * play/pause and seek handlers check it for null before use.
	 */
	public MediaPlayer						mMediaPlayer;	

	private Movie							mMovie;
	/**
	 * Control bar height in pixels: 40 scaled by screen density, so a density of 2 gives 80.
	 */
	public int								MOVIE_CONTROLS_HEIGHT;
	/**
	 * Semi-transparent grey with an alpha of 60 out of 255.
	 */
	private int								MOVIE_CONTROLS_BACKGROUND_COLOR	= Color.argb(60, 163, 163, 163);
	private int								screenWidth;
	private int								screenHeight;
	/**
	 * Resource ids filled in by setIds; they must be set before initMovieControls looks up views
	 * in the inflated layout.
	 */
	private int								rsbSeekbar;
	private int								rtvProgressCurrent;
	private int								rtvProgressLeft;
	private int								ribPlayPause;
	private int								ribFullscreen;
	/**
	 * Playback position in milliseconds. It comes from the intent extra on the first create and
	 * from saved state after that, is updated on every timer tick, and is passed to seekTo when
	 * playback starts.
	 */
	private int								startPos						= 0;
	private RelativeLayout					videocontrols;
	private SeekBar							seekbar;
	/**
	 * A 5 second countdown ticking every 300 ms; onFinish restarts it, so it acts as a repeating
	 * refresh loop.
	 */
	protected CountDownTimer				timer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TMLog.ed(getClass(), "onCreate");

		setContentView(R.layout.movie_fullscreen);

		// set params
		screenWidth = ReaderApplication.getScreenWidth();
		screenHeight = ReaderApplication.getScreenHeight();
		// Must be computed before initMovieControls, which sizes and places the bar with it.
		MOVIE_CONTROLS_HEIGHT = (int) (40 * ReaderApplication.screenDensity);

		setIds();

		this.mActivity = this;

		RelativeLayout rlMovie = (RelativeLayout) findViewById(R.id.relLayout);

		RelativeLayout rlMovieFullScreen = (RelativeLayout) findViewById(R.id.videoRelLayout);
		Intent intent = getIntent();
		mMovie = (Movie) intent.getSerializableExtra("Movie");

		// Saved state takes priority, so a recreated activity resumes at the last recorded tick
		// instead of the intent's original position.
		if (savedInstanceState == null)
		{
			startPos = intent.getIntExtra("position", 0);
		} else
		{
			startPos = savedInstanceState.getInt("startPos");
		}

		RelativeLayout.LayoutParams params;

		params = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
		params.setMargins(0, 0, 0, 0);
		rlMovieFullScreen.setLayoutParams(params);

		TextureView tvMoviePlayer = new TextureView(this);

		// Movie size
		double movieW = mMovie.getW();
		double movieH = mMovie.getH();

		if (!mMovie.getUrl().startsWith("http://") && !mMovie.getUrl().startsWith("https://"))
		{
			try
			{
				MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
				if (ReaderApplication.appType == Publication.Type.magazine)
				{
					// Magazine movies are probed through a raw resource URI, built by removing
					// ".mp4" and replacing "MediaResources"; playback itself opens the file from
					// the "magazine/" assets.
					metaRetriever.setDataSource(mMovie.getUrl().replace(".mp4", "").replace("MediaResources", "android.resource://" + mActivity.getPackageName() + "/raw"));
				} else
				{
					metaRetriever.setDataSource(FileLocator.getPathForUrl(mMovie.getUrl(), mActivity, 0, 0, 0, false).toString());
				}

				// extractMetadata can return null, which makes Double.valueOf throw; the catch
				// below then keeps the model's size.
				movieW = Double.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
				movieH = Double.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

				metaRetriever.release();
			} catch (Exception e)
			{
				TMLog.e(getClass(),e);
			}
		}

		// scale the movie to fit bounds
		double contentW = screenWidth;
		double contentH = screenHeight;

		// Picks the side to fit first from the screen and movie orientations. For a 1920x1080
		// screen and a 1280x720 movie the condition is false, so contentW = 1080*1280/720 = 1920.
		if (screenWidth > screenHeight ? !(movieW > movieH) : movieW > movieH)
		{
			// width is bounding factor
			contentH = screenWidth * movieH / movieW;
		} else
		{
			// height is bounding factor
			contentW = screenHeight * movieW / movieH;
		}

		// The first guess can overshoot. For a 720x1280 movie on the same screen, contentH = 3413,
		// so this pass clamps it to 1080 and rescales contentW to 607, keeping the aspect ratio.
		if (contentW > screenWidth)
		{
			contentW = screenWidth;
			contentH = contentW * movieH / movieW;
		} else if (contentH > screenHeight)
		{
			contentH = screenHeight;
			contentW = contentH * movieW / movieH;
		}

		RelativeLayout.LayoutParams moviePlayerParams = new RelativeLayout.LayoutParams((int) contentW, (int) contentH);
		// Equal margins centre the view; a 607-wide video on a 1920 screen gets (1920-607)/2 = 656
		// on each side.
		moviePlayerParams.setMargins((screenWidth - (int) contentW) / 2, (screenHeight - (int) contentH) / 2, (screenWidth - (int) contentW) / 2, (screenHeight - (int) contentH) / 2);
		tvMoviePlayer.setLayoutParams(moviePlayerParams);
		// Player setup waits for this listener, because the MediaPlayer needs the surface.
		tvMoviePlayer.setSurfaceTextureListener(this);

		rlMovieFullScreen.addView(tvMoviePlayer);

		// The controls go into the outer layout rather than the video container, so they overlay
		// the video.
		initMovieControls(rlMovie);

		// Movies that return to the poster frame get no close cross; their completion listener
		// finishes the activity instead.
		if (!mMovie.isReturnToPosterFrame())
		{
			addCloseButton(rlMovie);
		}

		rlMovieFullScreen.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				toggleMovieControls();
			}
		});
	}

	/**
	 * Adds a 30 dp close image at the top left of the outer layout; tapping it cleans up and
	 * finishes.
	 */
	private void addCloseButton(RelativeLayout rlMovie)
	{
		TMLog.ed(getClass(),"addCloseButton");

		Drawable d;
		d = mActivity.getResources().getDrawable(R.drawable.webpopupclose);

		ImageView mCloseCross = new ImageView(mActivity);
		mCloseCross.setImageDrawable(d);
		mCloseCross.setTag("closeview");
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams((int) (30 * ReaderApplication.screenDensity), (int) (30 * ReaderApplication.screenDensity));
		rl.setMargins(5, 5, 0, 0);

		mCloseCross.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				cleanupActivity();
				finish();
			}
		});
		rlMovie.addView(mCloseCross, rl);

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		TMLog.ed(getClass(),"onSaveInstanceState");
		// Stores the position from the latest timer tick, or the starting position if no tick has
		// run yet.
		outState.putInt("startPos", startPos);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed()
	{
		TMLog.ed(getClass(),"onBackPressed");
		
		cleanupActivity();

		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		TMLog.ed(getClass(),"onDestroy");

		cleanupActivity();

		super.onDestroy();
	}

	/**
	 * Can run more than once, for example from the close button and then onDestroy. Nulling the
	 * player makes a second call skip the release.
	 */
	private void cleanupActivity()
	{
		TMLog.ed(getClass(),"cleanupActivity");

		// Flags the reader activity that control is coming back from full-screen playback.
		ReaderApplication.readeractivity.fromFullScreen = true;
		if (timer != null)
		{
			timer.cancel();
		}

		// The player is released and cleared whether it is playing or paused.
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Inflates the control bar and pins it to the screen bottom with a top margin of screenHeight
	 * minus its height. It also wires the buttons and seek bar and builds the timer.
	 */
	public void initMovieControls(RelativeLayout rlMovie)
	{
		TMLog.ed(getClass(),"initMovieControls");

		videocontrols = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.video, null);
		android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenWidth, MOVIE_CONTROLS_HEIGHT);
		lp.setMargins(0, screenHeight - MOVIE_CONTROLS_HEIGHT, 0, 0);

		videocontrols.setLayoutParams(lp);
		videocontrols.setBackgroundColor(MOVIE_CONTROLS_BACKGROUND_COLOR);
		videocontrols.setTag("videocontrols");

		final TextView tvProgressCurrent, tvProgressLeft;
		final ImageButton btnPlayPause;
		ImageButton btnFullscreen;

		tvProgressCurrent = (TextView) videocontrols.findViewById(rtvProgressCurrent);
		tvProgressLeft = (TextView) videocontrols.findViewById(rtvProgressLeft);
		btnPlayPause = (ImageButton) videocontrols.findViewById(ribPlayPause);
		// Toggles playback and keeps the timer in step; starting the timer again also restarts its
		// 5 second hide countdown.
		btnPlayPause.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mMediaPlayer == null)
				{
					return;
				}
				if (!mMediaPlayer.isPlaying())
				{
					btnPlayPause.setImageResource(R.drawable.media_pause);
					mMediaPlayer.start();
					timer.start();
				} else
				{
					btnPlayPause.setImageResource(R.drawable.media_play);
					mMediaPlayer.pause();
					timer.cancel();
				}
			}
		});

		seekbar = (SeekBar) videocontrols.findViewById(rsbSeekbar);

		// The player is usually still null here, because the surface is not ready yet; the maximum
		// is set later in onSurfaceTextureAvailable or by a tick.
		if (mMediaPlayer != null)
		{
			seekbar.setMax(mMediaPlayer.getDuration());
		}
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				TMLog.ed(getClass(),"onStopTrackingTouch");
				if (mMediaPlayer != null && mMediaPlayer.isPlaying())
				{
					timer.start();
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags seek, because the tick's own setProgress calls also fire this
				// listener.
				if (fromUser)
				{
					timer.cancel();

					if (mMediaPlayer == null)
					{
						return;
					}
					mMediaPlayer.seekTo(progress);

					// Integer division truncates before the conversion to double: 125400 ms gives
					// 125, shown as "2:05". During a drag the remaining-time label shows this
					// position without a minus sign.
					double progressLeft = (double) (mMediaPlayer.getCurrentPosition() / 1000);
					int progressLeftLeftOverSeconds = (int) (progressLeft % 60);
					String textProgressLeft = ((int) (progressLeft / 60)) + (progressLeftLeftOverSeconds < 10 ? ":0" : ":") + progressLeftLeftOverSeconds;
					tvProgressLeft.setText(textProgressLeft);
				}
			}
		});

		timer = new CountDownTimer(5 * 1000, 300)
		{

			@Override
			public void onTick(long millisUntilFinished)
			{
				// remember the playback position
				startPos = mMediaPlayer.getCurrentPosition();
				// update indicators
				String str = null;
				double counter = (double) (mMediaPlayer.getCurrentPosition() / 1000);
				int leftOverSeconds = (int) (counter % 60);
				str = ((int) (counter / 60)) + (leftOverSeconds < 10 ? ":0" : ":") + leftOverSeconds;
				tvProgressCurrent.setText(str);

				// Remaining time: a 200000 ms duration gives 200, and 200 - 125 = 75, shown as
				// "-1:15".
				double progressLeft = mMediaPlayer.getDuration() / 1000 - counter;
				int progressLeftLeftOverSeconds = (int) (progressLeft % 60);
				String textProgressLeft = "-" + ((int) (progressLeft / 60)) + (progressLeftLeftOverSeconds < 10 ? ":0" : ":") + progressLeftLeftOverSeconds;
				tvProgressLeft.setText(textProgressLeft);

				// A maximum below 1 means an earlier setMax received a zero or negative duration,
				// so ticks keep retrying and only move the thumb once a real duration is set.
				if (seekbar.getMax() < 1)
				{
					seekbar.setMax(mMediaPlayer.getDuration());
				} else
				{
					double prc = (double) mMediaPlayer.getCurrentPosition();
					seekbar.setProgress((int) prc);
				}

				// The button icon is only refreshed while the bar is visible.
				if (videocontrols.getVisibility() == View.VISIBLE)
				{
					if (mMediaPlayer.isPlaying())
					{
						btnPlayPause.setImageResource(R.drawable.media_pause);
					} else
					{
						btnPlayPause.setImageResource(R.drawable.media_play);
					}
				}
			}

			// Hides the bar about 5 seconds after the timer last started, then restarts the timer
			// so ticks continue.
			@Override
			public void onFinish()
			{
				TMLog.ed(getClass(),"onFinish");
				if (videocontrols.getVisibility() == View.VISIBLE)
				{
					videocontrols.setVisibility(View.INVISIBLE);
				}

				timer.cancel();
				timer.start();
			}
		};

		// Despite its name, this button leaves full-screen playback by cleaning up and finishing.
		btnFullscreen = (ImageButton) videocontrols.findViewById(ribFullscreen);
		btnFullscreen.setTag("fullscreen");
		btnFullscreen.setImageResource(R.drawable.media_fullscreen_back);
		btnFullscreen.setEnabled(true);
		btnFullscreen.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cleanupActivity();
				finish();
			}
		});

		rlMovie.addView(videocontrols);
	}

	/**
	 * Showing the bar does not restart the timer, so it hides at the next onFinish, which can come
	 * at any point in the 5 second cycle.
	 */
	private void toggleMovieControls()
	{
		TMLog.ed(getClass(),"toggleMovieControls");
		if (videocontrols.getVisibility() == View.VISIBLE)
		{
			videocontrols.setVisibility(View.INVISIBLE);
		} else
		{
			videocontrols.setVisibility(View.VISIBLE);
		}
	}

	private void setIds()
	{
		TMLog.ed(getClass(),"setIds");
		rsbSeekbar = R.id.sbSeekbar;
		rtvProgressCurrent = R.id.tvProgressCurrent;
		rtvProgressLeft = R.id.tvProgressLeft;
		ribPlayPause = R.id.ibPlayPause;
		ribFullscreen = R.id.ibFullscreen;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
		TMLog.ed(getClass(),"onSurfaceTextureAvailable");

		Surface s = new Surface(surface);

		try
		{
			// An existing player is reset to the idle state so a new data source and surface can
			// be attached.
			if (this.mMediaPlayer == null)
			{
				this.mMediaPlayer = new MediaPlayer();
			} else
			{
				this.mMediaPlayer.reset();
			}

			if (mMovie.getUrl().startsWith("http://") || mMovie.getUrl().startsWith("https://"))
			{
				mMediaPlayer.setDataSource(mMovie.getUrl());
			} else
			{
				if (ReaderApplication.appType == Publication.Type.magazine)
				{
					AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + mMovie.getUrl());
					mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} else
				{
					mMediaPlayer.setDataSource(FileLocator.getPathForUrl(mMovie.getUrl(), mActivity, 0, 0, 0, false).toString());
				}
			}
			mMediaPlayer.setSurface(s);

			// prepare() triggers this listener, which starts the timer that was built in onCreate.
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mediaPlayer)
				{
					if (timer != null)
					{
						timer.start();
					}
				}
			});

			// prepare() is synchronous; the prepared listener above is attached before it runs.
			mMediaPlayer.prepare();

			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			mMediaPlayer.setLooping(mMovie.isLoop());

			// Resumes from the intent position or the saved position.
			mMediaPlayer.seekTo(startPos);

			mMediaPlayer.start();

			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					// Only return-to-poster-frame movies close the screen at the end; the others
					// stay on their last frame.
					mp.setLooping(mMovie.isLoop());
					if (mMovie.isReturnToPosterFrame())
					{
						cleanupActivity();
						finish();
					}
				}
			});

			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					// Returning false marks the error as unhandled, which makes MediaPlayer call
					// the completion listener.
					return false;
				}
			});

			// The duration is known after prepare, so the seek bar maximum is set here.
			if (seekbar != null && mMediaPlayer != null)
			{
				seekbar.setMax(mMediaPlayer.getDuration());
			}
		} catch (Exception e)
		{			
			// Any setup failure is only logged, leaving the screen without playback.
			TMLog.e(getClass(),e);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		// Returning false tells TextureView not to release the SurfaceTexture itself.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
	}
}
