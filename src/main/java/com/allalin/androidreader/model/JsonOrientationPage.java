package com.allalin.androidreader.model;

import java.io.Serializable;

/**
 * One page of the JSON table of contents: its thumbnail, its text for searching and its
 * zero-based number within the article.
 */
public class JsonOrientationPage implements Serializable {

	private String thumb;
	private String text;
	/**
	 * Defaults to 0, which is also the number of the first page.
	 */
	private int pageNumber;

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
}
