package com.allalin.androidreader.model;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Object representing an article: its pages in landscape and in portrait.
 */
public class Article implements Serializable {

	private String name;
	/**
	 * Both page lists start empty, so an article without pages for an orientation has an empty
	 * list, not null.
	 */
	private ArrayList<Page> landscapePages = new ArrayList<Page>();
	private ArrayList<Page> portraitPages = new ArrayList<Page>();
	private int pagescount;
	/**
	 * Articles show in the scrubber unless the publication says otherwise.
	 */
	private boolean showInScrubber = true;
	private String backgroundMusicPlaylist;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<Page> getLandscapePages() {
		return landscapePages;
	}

	public void setLandscapePages(ArrayList<Page> landscapePages) {
		this.landscapePages = landscapePages;
	}

	public ArrayList<Page> getPortraitPages() {
		return portraitPages;
	}

	public void setPortraitPages(ArrayList<Page> portraitPages) {
		this.portraitPages = portraitPages;
	}

	public boolean hasLandscapePages() {
		return landscapePages.size() > 0;
	}

	public boolean hasPortraitPages() {
		return portraitPages.size() > 0;
	}

	public int getPagescount() {
		return pagescount;
	}

	public void setPagescount(int pagescount) {
		this.pagescount = pagescount;
	}

	public boolean isShowInScrubber() {
		return showInScrubber;
	}

	public void setShowInScrubber(boolean showInScrubber) {
		this.showInScrubber = showInScrubber;
	}

	public String getBackgroundMusicPlaylist() {
		return backgroundMusicPlaylist;
	}

	public void setBackgroundMusicPlaylist(String backgroundMusicPlaylist) {
		this.backgroundMusicPlaylist = backgroundMusicPlaylist;
	}

	/**
	 * The page at the given position in the pages of the current screen orientation.
	 */
	public Page getOrientationAwarePage(int position) {
		// isPortrait is read on every call, so the same article returns a different page after a
		// rotation. A position outside the list throws IndexOutOfBoundsException.
		if (TwixlReaderAndroidActivity.isPortrait) {
			return portraitPages.get(position);
		}
		return landscapePages.get(position);
	}

	/**
	 * The first page for the current screen orientation; it carries the article's title and URL.
	 */
	public Page getOrientationAwarePage() {
		// For an orientation with no pages this throws IndexOutOfBoundsException, and so do
		// getTitle and getArticleUrlString.
		return getOrientationAwarePage(0);
	}

	/**
	 * The title set on the article's first page.
	 */
	public String getTitle() {
		return getOrientationAwarePage().getTitle();
	}

	/**
	 * The article URL set on the article's first page.
	 */
	public String getArticleUrlString() {
		return getOrientationAwarePage().getArticleUrlString();
	}

	/**
	 * An article is valid when it has pages in at least one orientation.
	 */
	public boolean isValid() {
		TMLog.ed(getClass(), "isValid");
		// An article valid in one orientation only can still have an empty list in the other.
		return hasLandscapePages() || hasPortraitPages();
	}

	/**
	 * Splits each article into one article per page, e.g. an article of 3 pages becomes 3
	 * single-page articles with the same name. Only the first of them shows in the scrubber, as
	 * JsonHelper.convertToHorizontalOnly does for the table of contents. The pages themselves are
	 * shared with the source articles, not copied.
	 */
	public static ArrayList<Article> convertToHorizontalOnly(ArrayList<Article> articles) {
		TMLog.ed(Article.class, "convertToHorizontalOnly");
		ArrayList<Article> horizontalOnly = new ArrayList<Article>();
		for (Article article : articles) {
			// Uses the longer of the two lists, so the extra articles have a page in one
			// orientation only and keep the empty default in the other. For example, 3 landscape
			// and 2 portrait pages give 3 articles, and the third has no portrait page.
			int count = Math.max(article.getLandscapePages().size(), article.getPortraitPages().size());
			for (int i = 0; i < count; i++) {
				Article newArticle = new Article();
				newArticle.setName(article.getName());
				newArticle.setShowInScrubber(i == 0);
				newArticle.setBackgroundMusicPlaylist(article.getBackgroundMusicPlaylist());
				// Always 1, whatever the source article's count was.
				newArticle.setPagescount(1);

				if (i < article.getLandscapePages().size()) {
					ArrayList<Page> landscape = new ArrayList<Page>();
					landscape.add(article.getLandscapePages().get(i));
					newArticle.setLandscapePages(landscape);
				}
				if (i < article.getPortraitPages().size()) {
					ArrayList<Page> portrait = new ArrayList<Page>();
					portrait.add(article.getPortraitPages().get(i));
					newArticle.setPortraitPages(portrait);
				}

				horizontalOnly.add(newArticle);
			}
		}
		return horizontalOnly;
	}
}
