/*
 * Holds a slideshow's settings as read from the publication: its states, the name of the first
 * one, indicator styling, user interaction, transition, autoplay timing and fullscreen options.
 * Delay and interval are stored in seconds but returned in milliseconds, while the transition
 * duration is stored and returned in milliseconds. Validation looks only at the frame size
 * inherited from TwixlElement.
 */
package com.allalin.androidreader.model;

import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Object representing a multistate (slideshow): a frame showing one of its states at a time.
 */
public class Multistate extends TwixlElement implements Serializable {
	/**
	 * Slideshow action options, compared with {@link Action#getOption()}; these are mutable
	 * statics, not constants.
	 */
	public static String GO_TO_STATE = "goToState";
	public static String GO_TO_NEXT_STATE = "goToNextState";
	public static String GO_TO_PREVIOUS_STATE = "goToPreviousState";

	private int id;
	/**
	 * Starts empty, so a multistate read without states yields an empty list; setStates replaces
	 * the list rather than copying it.
	 */
	private ArrayList<State> states = new ArrayList<State>();
	/**
	 * Name of the state shown first.
	 */
	private String initialSlide;

	private boolean showScrollViewIndicator;
	/**
	 * Stays 0.0 until set; the three colour fields below stay null until set.
	 */
	private double scrollViewIndicatorOpacity;
	private String scrollViewIndicatorActiveColor;
	private String scrollViewIndicatorInactiveColor;
	private String scrollViewIndicatorBackgroundColor;

	private boolean userInteractionAllowed;
	private boolean showScrollBars;

	/**
	 * One of "none", "crossfade", "push", "flip" or "curl"; starts as "none".
	 */
	private String transitionStyle = "none";
	/**
	 * Transition duration in milliseconds; starts at 1000.
	 */
	private double transitionDuration = 1000;

	private boolean autoPlay;
	/**
	 * Delay before autoplay starts and the time between two states, both in seconds.
	 */
	private double delay;
	private double interval;
	private boolean tapPlayPause;
	private boolean loop;

	private boolean showFullscreen;
	private String fullScreenBackgroundColor;
	/**
	 * Starts as an empty string, so a multistate without an analytics name gives "" rather than
	 * null.
	 */
	private String analyticsName = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the live list, so changes made by the caller change this multistate.
	 */
	public ArrayList<State> getStates() {
		return states;
	}

	public void setStates(ArrayList<State> states) {
		this.states = states;
	}

	public String getInitialSlide() {
		return initialSlide;
	}

	/**
	 * The name is stored as given; nothing here checks that a state of that name exists in states.
	 */
	public void setInitialSlide(String initialSlide) {
		this.initialSlide = initialSlide;
	}

	public boolean isShowScrollViewIndicator() {
		return showScrollViewIndicator;
	}

	public void setShowScrollViewIndicator(boolean showScrollViewIndicator) {
		this.showScrollViewIndicator = showScrollViewIndicator;
	}

	public double getScrollViewIndicatorOpacity() {
		return scrollViewIndicatorOpacity;
	}

	public void setScrollViewIndicatorOpacity(double scrollViewIndicatorOpacity) {
		this.scrollViewIndicatorOpacity = scrollViewIndicatorOpacity;
	}

	public String getScrollViewIndicatorActiveColor() {
		return scrollViewIndicatorActiveColor;
	}

	public void setScrollViewIndicatorActiveColor(String scrollViewIndicatorActiveColor) {
		this.scrollViewIndicatorActiveColor = scrollViewIndicatorActiveColor;
	}

	public String getScrollViewIndicatorInactiveColor() {
		return scrollViewIndicatorInactiveColor;
	}

	public void setScrollViewIndicatorInactiveColor(String scrollViewIndicatorInactiveColor) {
		this.scrollViewIndicatorInactiveColor = scrollViewIndicatorInactiveColor;
	}

	public String getScrollViewIndicatorBackgroundColor() {
		return scrollViewIndicatorBackgroundColor;
	}

	public void setScrollViewIndicatorBackgroundColor(String scrollViewIndicatorBackgroundColor) {
		this.scrollViewIndicatorBackgroundColor = scrollViewIndicatorBackgroundColor;
	}

	public boolean isUserInteractionAllowed() {
		return userInteractionAllowed;
	}

	public void setUserInteractionAllowed(boolean userInteractionAllowed) {
		this.userInteractionAllowed = userInteractionAllowed;
	}

	public void setShowScrollBars(boolean showScrollBars) {
		this.showScrollBars = showScrollBars;
	}

	public String getTransitionStyle() {
		return transitionStyle;
	}

	/**
	 * Stores any string as given; no check against the listed styles is made here.
	 */
	public void setTransitionStyle(String transitionStyle) {
		this.transitionStyle = transitionStyle;
	}

	public double getTransitionDuration() {
		return transitionDuration;
	}

	/**
	 * Unlike delay and interval, the duration is kept in milliseconds and returned unchanged.
	 */
	public void setTransitionDuration(double transitionDuration) {
		this.transitionDuration = transitionDuration;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * The delay in milliseconds, rounded down; e.g. 1.5 seconds gives 1500.
	 */
	public long getDelay() {
		// The cast truncates toward zero, so fractions of a millisecond are dropped: 0.0015
		// seconds gives 1.
		return (long) (delay * 1000);
	}

	public void setDelay(double delay) {
		// Takes seconds while getDelay returns milliseconds, so passing getDelay() back in
		// multiplies the delay by 1000 again, e.g. 1.5 becomes 1500 seconds.
		this.delay = delay;
	}

	/**
	 * The interval in milliseconds, rounded down; e.g. 3 seconds gives 3000.
	 */
	public long getInterval() {
		// An unset interval stays 0.0 and gives 0 milliseconds.
		return (long) (interval * 1000);
	}

	public void setInterval(double interval) {
		// Takes seconds, the same as setDelay; getInterval returns milliseconds.
		this.interval = interval;
	}

	public boolean isTapPlayPause() {
		return tapPlayPause;
	}

	public void setTapPlayPause(boolean tapPlayPause) {
		this.tapPlayPause = tapPlayPause;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public boolean isShowFullscreen() {
		return showFullscreen;
	}

	public void setShowFullscreen(boolean showFullscreen) {
		this.showFullscreen = showFullscreen;
	}

	public String getFullScreenBackgroundColor() {
		return fullScreenBackgroundColor;
	}

	public void setFullScreenBackgroundColor(String fullScreenBackgroundColor) {
		this.fullScreenBackgroundColor = fullScreenBackgroundColor;
	}

	public String getAnalyticsName() {
		return analyticsName;
	}

	public void setAnalyticsName(String analyticsName) {
		this.analyticsName = analyticsName;
	}

	/**
	 * Only the frame size is validated; whether there are states is checked by the caller.
	 */
	public boolean isValid() {
		TMLog.ed(getClass(), "isValid");
		// The size check is inherited from TwixlElement; states, timing, colours and transition
		// values are not looked at, so an empty states list passes.
		if (!isValidWidthHeight())
			return false;
		return true;
	}
}
