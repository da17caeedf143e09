/*
 * Builds table-of-contents entries from parsed JsonArticle data, each holding a title, tagline,
 * thumbnail url, article number and zero-based page number. listFromArticles makes one
 * article-level entry per article, and getThumbImage loads the thumbnail through TMFile when a url
 * is present.
 */
package com.allalin.androidreader.model;

import android.graphics.drawable.Drawable;

import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;

import java.util.ArrayList;

public class TocElement {

	String title;
	String tagline;
	String thumb_url;
	int articleNumber;
	int pageNumber;

	/**
	 * Creates an article-level entry, marked by page number -1, with its thumbnail taken from the
	 * first detail page.
	 */
	public TocElement(JsonArticle article) {
		this.title = article.getTitle();
		this.tagline = article.getTagLine();
		// If the pages or the first detail page are missing, the exception is swallowed and
		// thumb_url stays null, which getThumbImage turns into a null drawable.
		try {
			this.thumb_url = article.getPages().getDetailPages().get(0).getThumb();
		} catch (Exception e) {
		}
		this.articleNumber = article.getArticleNumber();
		this.pageNumber = -1;
	}

	/**
	 * Unlike the one-argument constructor, this one does not catch a missing or out-of-range page,
	 * so the exception reaches the caller.
	 */
	public TocElement(JsonArticle article, int pageNumber) {
		this.title = article.getTitle();
		this.tagline = article.getTagLine();
		this.thumb_url = article.getPages().getDetailPages().get(pageNumber).getThumb();
		this.articleNumber = article.getArticleNumber();
		this.pageNumber = pageNumber;
	}

	public TocElement(JsonOrientationPage page, JsonArticle article) {
		// Title and tagline come from the article's pages object rather than from the article
		// itself.
		this.title = article.getPages().getTitle();
		this.tagline = article.getPages().getTagline();
		this.articleNumber = article.getArticleNumber();
		this.pageNumber = page.getPageNumber();
		this.thumb_url = page.getThumb();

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

	public String getThumb_url() {
		return thumb_url;
	}

	public void setThumb_url(String thumb_url) {
		this.thumb_url = thumb_url;
	}

	public int getArticleNumber() {
		return articleNumber;
	}

	public void setArticleNumber(int articleNumber) {
		this.articleNumber = articleNumber;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * One-based number for display, so page 0 shows as 1 and an article-level entry (-1) shows as
	 * 0.
	 */
	public int getHumanPageNumber() {
		return pageNumber + 1;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * Creates an ArrayList of TocElement objects from an ArrayList of JsonArticle objects.
	 * @param articles the ArrayList of JsonArticle objects to use as source.
	 * @return the ArrayList of TocElement objects built from the source.
	 * 
	 */
	public static ArrayList<TocElement> listFromArticles(ArrayList<JsonArticle> articles) {

		TMLog.ed(TocElement.class, "listFromArticles");
		ArrayList<TocElement> tocArticles = new ArrayList<TocElement>();
		// Entries keep the order of the source list, and each has page number -1.
		for (JsonArticle jsonArticle : articles) {
			TocElement article = new TocElement(jsonArticle);
			tocArticles.add(article);
		}
		return tocArticles;
	}

	public Drawable getThumbImage() {
		TMLog.ed(TocElement.class, "getThumbImage");
		Drawable drawable;
		if (this.thumb_url == null || this.thumb_url.isEmpty()) {
			drawable = null;

		} else {
			drawable = TMFile.loadImage(this.thumb_url, 0, 0, 0, false);
		}
		return drawable;
	}
}
