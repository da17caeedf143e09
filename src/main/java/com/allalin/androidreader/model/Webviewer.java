/*
 * Describes an embedded web view on a page: its url, flags for interaction, transparency, fit
 * scaling, scrollbars, inline link handling and a loading indicator, and a flag recording whether
 * the first load has finished. Validity depends only on the inherited frame size.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Object representing a webviewer.
 */
public class Webviewer extends TwixlElement implements Serializable {

	/**
	 * The stored url is decoded as UTF-8 on every call, so "%20" and "+" become spaces, while
	 * setUrl keeps the raw text. Every Java platform must support UTF-8, so the raw fallback is
	 * not reached in practice.
	 */
	public String getUrl() {
		try {
			return URLDecoder.decode(url, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return this.url;
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isUserInteractionAllowed() {
		return userInteractionAllowed;
	}

	public void setUserInteractionAllowed(boolean userInteractionAllowed) {
		this.userInteractionAllowed = userInteractionAllowed;
	}

	public boolean isTransparent() {
		return transparent;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	public boolean isScaleToFit() {
		return scaleToFit;
	}

	public void setScaleToFit(boolean scaleToFit) {
		this.scaleToFit = scaleToFit;
	}

	public boolean isShowScrollbars() {
		return showScrollbars;
	}

	public void setShowScrollbars(boolean showScrollbars) {
		this.showScrollbars = showScrollbars;
	}

	public boolean isOpenLinksInline() {
		return openLinksInline;
	}

	public void setOpenLinksInline(boolean openLinksInline) {
		this.openLinksInline = openLinksInline;
	}

	public boolean isShowLoadingIndicator() {
		return showLoadingIndicator;
	}

	public void setShowLoadingIndicator(boolean showLoadingIndicator) {
		this.showLoadingIndicator = showLoadingIndicator;
	}

	public boolean isFirsttimeloadedcomplete() {
		return firsttimeloadedcomplete;
	}

	public void setFirsttimeloadedcomplete(boolean firsttimeloadedcomplete) {
		this.firsttimeloadedcomplete = firsttimeloadedcomplete;
	}

	private String url;
	private boolean userInteractionAllowed;
	private boolean transparent;
	private boolean scaleToFit;
	private boolean showScrollbars;
	private boolean openLinksInline;
	private boolean showLoadingIndicator;

	/**
	 * Starts false and changes only through its setter; nothing in this class reads it.
	 */
	private boolean firsttimeloadedcomplete;

	/**
	 * Only the frame size is checked; neither the url nor the context is.
	 */
	public boolean isValid(Context context) {
		TMLog.ed(getClass(),"isValid");
		if (!isValidWidthHeight())
			return false;
		return true;
	}
}
