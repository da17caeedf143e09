/*
 * Describes a scrollable area on a page: the frame inherited through MediaHolder, plus an inner
 * content rectangle with offsets, sizes and flags for scrollbars, paging and zooming. Content
 * sizes are scaled by the global ReaderApplication.scale. isValid checks both the frame and the
 * content sizes, and getFullVisibleScale derives a starting zoom by comparing the frame with the
 * content.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;
import java.util.ArrayList;

/**
 *         A scrollable content area on a page.
 */
public class Scrollable extends MediaHolder implements Serializable {

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public double getContentX() {
		// returned as a positive offset
		return contentX < 0 ? -contentX : contentX;
	}

	public void setContentX(double contentX) {
		this.contentX = contentX;
	}

	public double getContentY() {
		// returned as a positive offset
		return contentY < 0 ? -contentY : contentY;
	}

	public void setContentY(double contentY) {
		this.contentY = contentY;
	}

	public double getContentW() {
		return contentW;
	}

	public void setContentW(double contentW) {
		this.contentW = contentW;
	}

	public double getContentH() {
		return contentH;
	}

	public void setContentH(double contentH) {
		this.contentH = contentH;
	}

	/**
	 * Rounds to the nearest pixel, e.g. contentW 100.4 at scale 1.5 gives 150.6 and returns 151.
	 */
	public int getScaledContentW() {
		return (int) Math.round(contentW * ReaderApplication.scale);
	}

	public int getScaledContentH() {
		return (int) Math.round(contentH * ReaderApplication.scale);
	}

	public boolean isShowScrollbars() {
		return showScrollbars;
	}

	public void setShowScrollbars(boolean showScrollbars) {
		this.showScrollbars = showScrollbars;
	}

	public boolean isEnablePaging() {
		return enablePaging;
	}

	public void setEnablePaging(boolean enablePaging) {
		this.enablePaging = enablePaging;
	}

	public boolean isEnableZooming() {
		return enableZooming;
	}

	public void setEnableZooming(boolean enableZooming) {
		this.enableZooming = enableZooming;
	}

	@Override
	public ArrayList<Webviewer> getWebviewers() {
		return webviewers;
	}

	@Override
	public void setWebviewers(ArrayList<Webviewer> webviewers) {
		this.webviewers = webviewers;
	}

	private String file;

	private double contentX;
	private double contentY;
	private double contentW;
	private double contentH;
	private boolean showScrollbars;
	private boolean enablePaging;
	private boolean enableZooming;
	private String analyticsName = "";

	/**
	 * The frame must pass isValidWidthHeight, while the content size may be zero but not negative,
	 * so an empty content area still counts as valid. The context argument is not used.
	 */
	public boolean isValid(Context context) {
		TMLog.ed(getClass(),"isValid");
		if (!isValidWidthHeight())
			return false;
		if (getScaledContentH() < 0 || getScaledContentW() < 0 || getContentW() < 0 || getContentH() < 0)
			return false;
		return true;
	}

	public float getFullVisibleScale() {
		TMLog.ed(getClass(),"getFullVisibleScale");
		float scale = 1;
		// Without zooming the scale stays 1. With zooming it is the square root of the smaller
		// frame-to-content ratio, e.g. a 200x300 frame over 800x600 content gives ratios 0.25 and
		// 0.5, minimum 0.25, result 0.5.
		if (this.isEnableZooming()) {
			float widthScale = (float) (this.getW() / this.getContentW());
			float heightScale = (float) (this.getH() / this.getContentH());
			float min1 = widthScale < heightScale ? widthScale : heightScale;
			scale = (float) Math.sqrt(min1);
		}
		return scale;
	}

	public String getAnalyticsName() {
		return analyticsName;
	}

	public void setAnalyticsName(String analyticsName) {
		this.analyticsName = analyticsName;
	}

}
