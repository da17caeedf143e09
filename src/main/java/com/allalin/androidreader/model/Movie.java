package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;

/**
 * Object representing a movie.
 */
public class Movie extends TwixlElement implements Serializable {
	/**
	 * Action options for movies, compared with {@link Action#getOption()}; START and PLAY both
	 * start the movie.
	 */
	public static String START = "start";
	/**
	 * These are not final, so assigning to one changes the option used by every comparison.
	 */
	public static String PLAY = "play";
	public static String PAUSE = "pause";
	public static String STOP = "stop";
	public static String RESUME = "resume";

	/**
	 * Defaults to 0 when it is never set.
	 */
	private int id;

	/**
	 * A web address (http or https) or a path inside the publication.
	 */
	private String url;

	private boolean autoplay;
	private boolean showControls;
	private boolean loop;
	/**
	 * Delay in seconds before an autoplaying movie starts.
	 */
	private float delay = 0;
	private boolean playFullscreen;
	private boolean returnToPosterFrame;
	/**
	 * Starts empty, not null.
	 */
	private String analyticsName = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isAutoplay() {
		return autoplay;
	}

	public void setAutoplay(boolean autoplay) {
		this.autoplay = autoplay;
	}

	public boolean isShowControls() {
		return showControls;
	}

	public void setShowControls(boolean showControls) {
		this.showControls = showControls;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	/**
	 * Returns seconds as stored, unlike Multistate.getDelay, which converts to milliseconds.
	 */
	public float getDelay() {
		return delay;
	}

	public void setDelay(float delay) {
		this.delay = delay;
	}

	public boolean isPlayFullscreen() {
		return playFullscreen;
	}

	public void setPlayFullscreen(boolean playFullscreen) {
		this.playFullscreen = playFullscreen;
	}

	public boolean isReturnToPosterFrame() {
		return returnToPosterFrame;
	}

	public void setReturnToPosterFrame(boolean returnToPosterFrame) {
		this.returnToPosterFrame = returnToPosterFrame;
	}

	public String getAnalyticsName() {
		return analyticsName;
	}

	public void setAnalyticsName(String analyticsName) {
		this.analyticsName = analyticsName;
	}

	/**
	 * Like a sound, a movie only needs a positive frame size; its url is not checked here.
	 */
	public boolean isValid(Context context) {
		TMLog.ed(getClass(), "isValid");
		if (!isValidWidthHeight())
			return false;
		return true;
	}
}
