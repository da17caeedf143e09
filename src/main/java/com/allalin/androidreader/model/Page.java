package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Object representing one page of an article in one orientation.
 */
public class Page extends MediaHolder implements Serializable {

	/**
	 * The page number as written in the publication; it is one-based, e.g. "3" is the third page
	 * of a PDF.
	 */
	private String number;
	/**
	 * Both default to 0, which isValid rejects, so a page whose size was never set is invalid.
	 */
	private double width;
	private double height;
	/**
	 * The full page image; isValid requires it to be non-null and non-empty.
	 */
	private String full;
	private String thumb;
	/**
	 * True when the page is taller than the screen and is shown scrolling vertically.
	 */
	private boolean longPage;
	/**
	 * Only the first page of an article carries the article's title, tagline and URL.
	 */
	private String title;
	/**
	 * Set only; this class has no getter for the tagline.
	 */
	private String tagline;
	private String articleUrlString;

	/**
	 * These lists start empty, so a page without such elements has an empty list, not null.
	 */
	private ArrayList<Multistate> multistates = new ArrayList<Multistate>();
	private ArrayList<Scrollable> scrollables = new ArrayList<Scrollable>();
	private ArrayList<ImageSequence> imagessequences = new ArrayList<ImageSequence>();

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public String getFull() {
		return full;
	}

	public void setFull(String full) {
		this.full = full;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public boolean isLongPage() {
		return longPage;
	}

	public void setLongPage(boolean longPage) {
		this.longPage = longPage;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public String getArticleUrlString() {
		return articleUrlString;
	}

	public void setArticleUrlString(String articleUrlString) {
		this.articleUrlString = articleUrlString;
	}

	public ArrayList<Multistate> getMultistates() {
		return multistates;
	}

	public void setMultistates(ArrayList<Multistate> multistates) {
		this.multistates = multistates;
	}

	public ArrayList<Scrollable> getScrollables() {
		return scrollables;
	}

	public void setScrollables(ArrayList<Scrollable> scrollables) {
		this.scrollables = scrollables;
	}

	public ArrayList<ImageSequence> getImagessequences() {
		return imagessequences;
	}

	public void setImagessequences(ArrayList<ImageSequence> imagessequences) {
		this.imagessequences = imagessequences;
	}

	/**
	 * A page needs a positive size and a full image; the image file itself is not looked up here.
	 */
	public boolean isValid(Context context) {
		TMLog.ed(getClass(), "isValid");
		// A page of 0 by 0 is rejected, and so is one whose size is negative.
		if (getWidth() <= 0 || getHeight() <= 0)
			return false;
		// The null test has to come first; calling isEmpty on null would throw
		// NullPointerException.
		if (getFull() == null || getFull().isEmpty())
			return false;
		return true;
	}
}
