/*
 * Holds the settings of one publication, such as name, number, orientation support, scrolling,
 * sharing and reading direction, together with its articles and a poster bitmap. Most members are
 * plain getters and setters. getCoverFile searches a fixed order of thumbnail files, then falls
 * back to the first page of the first article held by TwixlReaderAndroidActivity.
 * isConvertedPDFToPublication tests the build and edition strings. Every file lookup goes through
 * FileLocator with ReaderApplication.readeractivity as its context.
 */
package com.allalin.androidreader.model;

import android.graphics.Bitmap;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class defining a Publication.
 */
public class Publication implements Serializable {

	public static enum Type {
		single, magazine, enterprise, kiosk, preview, library
	};

	public static enum License {
		OK, NO_LICENCE, INVALID_LICENCE
	}

	/**
	 * Value 1 is the data model that every new instance gets, through both dataModel's initializer
	 * and the constructor; setDataModel can replace it.
	 */
	private int OLD_DATA_MODEL = 1;

	private int id;
	private String name, number;
	private ArrayList<Article> articles;
	private Bitmap posterframe;
	private boolean scrollEnabled, horizontalOnly;
	private String version = "";
	private String build = "";
	private boolean scrubber = true;
	private boolean validPublication;
	private String validationError;
	private String jpegQuality;
	private boolean showStatusBar = false;
	private String edition = "";
	private String bothOrientations = "both"; // indicator if portrait and
												// landscape are both supported.
	private boolean allowSharing = true;
	private int dataModel = OLD_DATA_MODEL;
	private String readingStyle = "left-to-right";

	/**
	 * Sets the same defaults the field initializers give, so a new instance scrolls, supports both
	 * orientations, shows the scrubber, hides the status bar, allows sharing and reads left to
	 * right. id, name, number, articles, jpegQuality, horizontalOnly and the validity fields keep
	 * Java defaults (0, null or false).
	 */
	public Publication() {
		scrollEnabled = true;
		bothOrientations = "both";
		scrubber = true;
		showStatusBar = false;
		edition = "";
		allowSharing = true;
		dataModel = OLD_DATA_MODEL;
		version = "";
		build = "";
		readingStyle = "left-to-right";
	}

	/**
	 * Gets the cover image file for the publication.
	 * @return File with the cover image. NULL if no cover is found.
	 */
	public File getCoverFile() {
		// Candidates are tried in a fixed order and the first existing file wins: cover.png, then
		// cache_grid.PNG, then thumbnail.PNG, each in the thumbnails folder one level up, and only
		// after those a page image.
		TMLog.ed(getClass(),"getCoverFile");
		File file;
		file = FileLocator.getPathForUrl("../thumbnails/cover.png", ReaderApplication.readeractivity, 0, 0, 0, false);
		if(file != null && file.exists()){
			return file;
		}
		// Like the other lookups, a null path here falls through to the next candidate.
		file = FileLocator.getPathForUrl("../thumbnails/cache_grid.PNG", ReaderApplication.readeractivity, 0, 0, 0, false);
		if (file != null && file.exists()){
			return file;
		}
		file = FileLocator.getPathForUrl("../thumbnails/thumbnail.PNG", ReaderApplication.readeractivity, 0, 0, 0, false);
		if (file != null && file.exists()){
			return file;
		}
		Page page = null;
		// Reads the first article from the activity's static list, not from this publication's
		// articles field, so that list must hold at least one article when this runs.
		Article article = TwixlReaderAndroidActivity.articles.get(0);
		// Landscape pages are preferred, and portrait is used only when there is no landscape
		// page; page stays null when both lists are empty.
		if (article.getLandscapePages().size() > 0) {
			page = article.getLandscapePages().get(0);
		} else if (article.getPortraitPages().size() > 0) {
			page = article.getPortraitPages().get(0);
		}

		if (page != null) {
			// Both paths are resolved up front, but the thumbnail wins whenever it exists; the
			// full image is the last fallback before null.
			File thumbFile = FileLocator.getPathForUrl(page.getThumb(), ReaderApplication.readeractivity, 0,0,0,false);
			File fullFile = FileLocator.getPathForUrl(page.getFull(), ReaderApplication.readeractivity, 0,0,0,false);
			if (thumbFile != null && thumbFile.exists()){
				return thumbFile;
			}
			if (fullFile != null && fullFile.exists()){
				return fullFile;
			}
		}

		// Null means none of the five candidates exists, and callers have to handle that.
		return null;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getBothOrientations() {
		return bothOrientations;
	}

	public void setBothOrientations(String bothOrientations) {
		this.bothOrientations = bothOrientations;
	}

	public String getJpegQuality() {
		return jpegQuality;
	}

	public void setJpegQuality(String jpegQuality) {
		this.jpegQuality = jpegQuality;
	}

	public ArrayList<Article> getArticles() {
		return articles;
	}

	public void setArticles(ArrayList<Article> articles) {
		this.articles = articles;
	}

	public Bitmap getPosterframe() {
		return posterframe;
	}

	public void setPosterframe(Bitmap posterframe) {
		this.posterframe = posterframe;
	}

	@Override
	public String toString() {
		// Joins name, number, scrubber flag and orientation with spaces, e.g. "Summer 12 true
		// both"; an unset name or number shows as "null".
		return this.name + " " + this.number + " " + this.scrubber + " " + bothOrientations;
	}

	public boolean isScrollEnabled() {
		return scrollEnabled;
	}

	public void setScrollEnabled(boolean scrollEnabled) {
		this.scrollEnabled = scrollEnabled;
	}

	public boolean isHorizontalOnly() {
		return horizontalOnly;
	}

	public void setHorizontalOnly(boolean horizontalOnly) {
		this.horizontalOnly = horizontalOnly;
	}

	public boolean isScrubber() {
		return scrubber;
	}

	public void setScrubber(boolean scrubber) {
		this.scrubber = scrubber;
	}

	public boolean isValidPublication() {
		return validPublication;
	}

	public void setValidPublication(boolean validPublication) {
		this.validPublication = validPublication;
	}

	public String getValidationError() {
		return validationError;
	}

	public void setValidationError(String error) {
		this.validationError = error;
	}

	public boolean isShowStatusBar() {
		return showStatusBar;
	}

	public void setShowStatusBar(boolean showStatusBar) {
		this.showStatusBar = showStatusBar;
	}

	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public boolean isAllowSharing() {
		return allowSharing;
	}

	public void setAllowSharing(boolean allowSharing) {
		this.allowSharing = allowSharing;
	}

	public int getDataModel() {
		return dataModel;
	}

	public void setDataModel(int dataModel) {
		this.dataModel = dataModel;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getBuild() {
		return build;
	}

	public void setBuild(String build) {
		this.build = build;
	}

	public String getReadingStyle() {
		return readingStyle;
	}

	public void setReadingStyle(String readingStyle) {
		this.readingStyle = readingStyle;
	}

	public boolean isConvertedPDFToPublication() {
		TMLog.ed(getClass(),"isConvertedPDFToPublication");
		// Comparisons ignore case, so build "11292" or "15000", or an edition of
		// "pdftopublication", all count; with the default empty strings the result is false.
		return (getBuild().equalsIgnoreCase("11292") || getBuild().equalsIgnoreCase("15000") || getEdition().equalsIgnoreCase("PDFToPublication"));
	}
}
