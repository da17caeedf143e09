package com.allalin.androidreader.model;

import com.allalin.androidreader.TwixlReaderAndroidActivity;

import java.io.Serializable;

/**
 * An article as described in the publication's JSON table of contents, with its pages in
 * landscape and in portrait.
 */
public class JsonArticle implements Serializable {

	private String name;
	private String author;
	private String description;
	/**
	 * Defaults to false here, while Article defaults to true.
	 */
	private boolean showInScrubber;
	/**
	 * Index of the article in the table of contents; set from its list position.
	 */
	private int articleNumber;
	/**
	 * Both start null. getPages returns null for an orientation that was never set, so
	 * getPageCount, getTitle, getTagLine and getArticleUrlString throw NullPointerException there.
	 */
	private JsonPage landPages;
	private JsonPage portPages;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isShowInScrubber() {
		return showInScrubber;
	}

	public void setShowInScrubber(boolean showInScrubber) {
		this.showInScrubber = showInScrubber;
	}

	public int getArticleNumber() {
		return articleNumber;
	}

	public void setArticleNumber(int articleNumber) {
		this.articleNumber = articleNumber;
	}

	public JsonPage getLand_Pages() {
		return landPages;
	}

	public void setLandPages(JsonPage landPages) {
		this.landPages = landPages;
	}

	public JsonPage getPort_Pages() {
		return portPages;
	}

	public void setPortPages(JsonPage portPages) {
		this.portPages = portPages;
	}

	/**
	 * The pages for the current screen orientation.
	 */
	public JsonPage getPages() {
		// isPortrait is read on every call, so the page count and title follow the current
		// rotation.
		if (TwixlReaderAndroidActivity.isPortrait) {
			return portPages;
		}
		return landPages;
	}

	/**
	 * The number of pages for the current screen orientation.
	 */
	public int getPageCount() {
		return getPages().getDetailPages().size();
	}

	/**
	 * Title, tagline and URL come from the pages of the current screen orientation.
	 */
	public String getTitle() {
		return getPages().getTitle();
	}

	public String getTagLine() {
		return getPages().getTagline();
	}

	public String getArticleUrlString() {
		return getPages().getArticleUrlString();
	}
}
