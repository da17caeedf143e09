package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;

/**
 * One state (slide) of a {@link Multistate}: its image, an optional fullscreen image and the media
 * shown on top of it.
 */
public class State extends MediaHolder implements Serializable {

	/**
	 * The name that Multistate's initialSlide refers to.
	 */
	private String name;
	/**
	 * Both images default to an empty string, so an absent full image reads as "".
	 */
	private String file = "";
	private String full = "";
	/**
	 * Set only; it defaults to 0 and this class has no getter for it.
	 */
	private float scale;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getFull() {
		return full;
	}

	public void setFull(String full) {
		this.full = full;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	/**
	 * The state image must exist; when the multistate can go fullscreen, the full image must exist
	 * too.
	 */
	public boolean isValid(Context context, boolean showFullscreen) {
		TMLog.ed(getClass(), "isValid");
		if (!TMFile.fileExists(context, getFile()))
			return false;
		// The full image is looked up only when the multistate can go fullscreen; otherwise the &&
		// skips the lookup.
		if (showFullscreen && !TMFile.fileExists(context, getFull()))
			return false;
		return true;
	}
}
