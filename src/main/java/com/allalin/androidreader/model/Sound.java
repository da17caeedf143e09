/*
 * Describes one sound on a page: its id, url, whether it starts automatically or loops, a start
 * delay and a name for analytics. It also defines string constants for the play, stop, pause and
 * resume commands.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;

/**
 * Object representing a sound.
 */
public class Sound extends TwixlElement implements Serializable {
	public static String PLAY_RESUME = "playResume";
	public static String PLAY = "play";
	public static String STOP = "stop";
	public static String RESUME = "resume";
	public static String PAUSE = "pause";

	private int id;

	private String url;

	private boolean isAuto;
	private boolean isLoop;
	private float delay = 0;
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

	public boolean isAuto() {
		return isAuto;
	}

	public void setAuto(boolean isAuto) {
		this.isAuto = isAuto;
	}

	public boolean isLoop() {
		return isLoop;
	}

	public void setLoop(boolean isLoop) {
		this.isLoop = isLoop;
	}

	public float getDelay() {
		return delay;
	}

	public void setDelay(float delay) {
		this.delay = delay;
	}

	public String getAnalyticsName() {
		return analyticsName;
	}

	public void setAnalyticsName(String analyticsName) {
		this.analyticsName = analyticsName;
	}

	/**
	 * Only isValidWidthHeight is consulted; neither the url nor the context is checked, so a sound
	 * with a positive size is valid even without a url.
	 */
	public boolean isValid(Context context) {
		TMLog.ed(getClass(), "isValid");
		if (!isValidWidthHeight())
			return false;
		return true;
	}
}
