package com.allalin.androidreader.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The pages of a JSON article in one orientation, with the title and tagline of that orientation.
 */
public class JsonPage implements Serializable {

	private String title;
	private String tagline;
	private String articleUrlString;
	/**
	 * Starts empty, so get and size work without a null check. The single-page constructor adds to
	 * this list.
	 */
	private ArrayList<JsonOrientationPage> detailPages = new ArrayList<JsonOrientationPage>();

	/**
	 * Leaves title, tagline and URL null and the page list empty.
	 */
	public JsonPage() {

	}

	/**
	 * Holds a single page, as used when an article is split into one article per page.
	 */
	public JsonPage(JsonOrientationPage page, String title, String tagline, String articleUrlString) {
		this.detailPages.add(page);
		this.title = title;
		this.tagline = tagline;
		this.articleUrlString = articleUrlString;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTagline() {
		return tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	/**
	 * There is no setter; only the four-argument constructor sets the URL.
	 */
	public String getArticleUrlString() {
		return articleUrlString;
	}

	public ArrayList<JsonOrientationPage> getDetailPages() {
		return detailPages;
	}

	public void setDetailPages(ArrayList<JsonOrientationPage> detailPages) {
		this.detailPages = detailPages;
	}

	/**
	 * The page at position i of the detail pages.
	 */
	public JsonOrientationPage get(int i) {
		// Throws IndexOutOfBoundsException outside 0 to size minus 1.
		return detailPages.get(i);
	}
}
