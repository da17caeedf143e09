package com.allalin.androidreader.model;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;

/**
 * Object describing an action to take when a button is tapped. The action widget tells what kind
 * of action it is; the option tells what to do, e.g. {@link Movie#PLAY} or
 * {@link Multistate#GO_TO_NEXT_STATE}.
 */
public class Action extends TwixlElement implements Serializable {
	/**
	 * Action widget names; these are mutable statics, not constants.
	 */
	public static String MOVIE = "movie";
	/**
	 * The action widget names are public mutable statics, and isValid compares against their
	 * current values.
	 */
	public static String SOUND = "sound";
	public static String SLIDESHOW = "slideshow";
	public static String PAGELINK = "pagelink";
	public static String WEBLINK = "weblink";
	public static String WEBOVERLAY = "weboverlay";

	private String actionWidget;
	private String option;

	// slideshow actions: the multistate id and the name of the state to go to
	private String slideshow;
	private String slide;
	private boolean loop;

	// movie and sound actions: the id of the movie or sound
	private double movie;
	private double sound;

	// pagelink actions
	private String article;
	private String page;

	// weblink and weboverlay actions
	private String url;

	// weboverlay popup frame and settings
	private int popupX;
	private int popupY;
	private int popupW;
	private int popupH;
	private boolean userInteractionAllowed;
	private boolean scaleToFit;
	private boolean showScrollbars;
	private boolean showLoadingIndicator;
	/**
	 * Empty means no dimmed background behind the weboverlay.
	 */
	private String backgroundColor = "";
	private double backgroundOpacity;
	private String analyticsName = "";

	public String getActionWidget() {
		return actionWidget;
	}

	public void setActionWidget(String actionWidget) {
		this.actionWidget = actionWidget;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public String getSlideshow() {
		return slideshow;
	}

	public void setSlideshow(String slideshow) {
		this.slideshow = slideshow;
	}

	public String getSlide() {
		return slide;
	}

	public void setSlide(String slide) {
		this.slide = slide;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public double getMovie() {
		return movie;
	}

	public void setMovie(double movie) {
		this.movie = movie;
	}

	public double getSound() {
		return sound;
	}

	public void setSound(double sound) {
		this.sound = sound;
	}

	public String getArticle() {
		return article;
	}

	public void setArticle(String article) {
		this.article = article;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getPopupX() {
		return popupX;
	}

	public void setPopupX(int popupX) {
		this.popupX = popupX;
	}

	public int getPopupY() {
		return popupY;
	}

	public void setPopupY(int popupY) {
		this.popupY = popupY;
	}

	public int getPopupW() {
		return popupW;
	}

	public void setPopupW(int popupW) {
		this.popupW = popupW;
	}

	public int getPopupH() {
		return popupH;
	}

	public void setPopupH(int popupH) {
		this.popupH = popupH;
	}

	public boolean isUserInteractionAllowed() {
		return userInteractionAllowed;
	}

	public void setUserInteractionAllowed(boolean userInteractionAllowed) {
		this.userInteractionAllowed = userInteractionAllowed;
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

	public boolean isShowLoadingIndicator() {
		return showLoadingIndicator;
	}

	public void setShowLoadingIndicator(boolean showLoadingIndicator) {
		this.showLoadingIndicator = showLoadingIndicator;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public double getBackgroundOpacity() {
		return backgroundOpacity;
	}

	public void setBackgroundOpacity(double backgroundOpacity) {
		this.backgroundOpacity = backgroundOpacity;
	}

	public String getAnalyticsName() {
		return analyticsName;
	}

	public void setAnalyticsName(String analyticsName) {
		this.analyticsName = analyticsName;
	}

	/**
	 * An action nested in a button has no frame of its own and takes the button's.
	 */
	public void copyDimensionsFromButton(TMButton button) {
		// Overwrites any frame the action had.
		setX(button.getX());
		setY(button.getY());
		setW(button.getW());
		setH(button.getH());
	}

	/**
	 * Needs an action widget and a positive frame; weblinks and weboverlays also need a valid url.
	 */
	public boolean isValid() {
		TMLog.ed(getClass(), "isValid");
		// Checked first, because the equals calls below need a widget.
		if (actionWidget == null)
			return false;
		if (!isValidWidthHeight())
			return false;
		// Only weblinks and weboverlays have their url checked; other widgets pass whatever url
		// they hold.
		if (actionWidget.equals(WEBLINK) || actionWidget.equals(WEBOVERLAY))
			return isValidUrl(ReaderApplication.getAppContext(), url);
		return true;
	}
}
