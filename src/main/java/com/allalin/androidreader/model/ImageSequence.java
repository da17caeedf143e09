package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;

/**
 * Object representing an image sequence: count frames named basepath_000.format,
 * basepath_001.format and so on, scrubbed through by dragging.
 */
public class ImageSequence extends TwixlElement implements Serializable {

	private String basepath;
	private String format;
	/**
	 * Number of frames; the first one is numbered 000, as in getFirstImageUrl.
	 */
	private int count;
	private boolean reverse;
	private boolean loop;
	/**
	 * Starts empty, not null.
	 */
	private String analyticsName = "";

	public String getBasepath() {
		return basepath;
	}

	public void setBasepath(String basepath) {
		this.basepath = basepath;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isReverse() {
		return reverse;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public String getAnalyticsName() {
		return analyticsName;
	}

	public void setAnalyticsName(String analyticsName) {
		this.analyticsName = analyticsName;
	}

	/**
	 * The first frame, numbered 000; e.g. basepath "seq/spin" and format "png" give
	 * "seq/spin_000.png".
	 */
	public String getFirstImageUrl() {
		// Concatenation turns a null basepath or format into the text "null".
		return basepath + "_000." + format;
	}

	/**
	 * Only the frame size is validated; neither the frame count nor the image files are checked.
	 */
	public boolean isValid(Context context) {
		TMLog.ed(getClass(), "isValid");
		if (!isValidWidthHeight())
			return false;
		return true;
	}
}
